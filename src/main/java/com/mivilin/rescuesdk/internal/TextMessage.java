/*
 * Text message that works in both directions. encode writes the string as UTF-8 bytes under type
 * 320, with the byte count as the payload length. The nested factory decodes one by reading the
 * reader's whole data length as a string. Equality and hash follow the string and allow it to be
 * null.
 */
package com.mivilin.rescuesdk.internal;

import java.nio.charset.Charset;

public class TextMessage implements ProtocolMessage, EncodableMessage {

    private String message;

    public TextMessage(String message) {
        this.message = message;
    }

    private TextMessage(MessageReader buffer) {
        message = buffer.readString(buffer.getDataLength());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public byte[] encode() {
        // The payload length is the UTF-8 byte count, not the char count; for example, "é" is one
        // char but two bytes.
        byte[] messageBytes = message.getBytes(Charset.forName("UTF-8"));
        MessageWriter buffer = new MessageWriter(MessageTypes.TYPE_320, messageBytes.length);
        buffer.writeBytes(messageBytes);
        return buffer.toByteArray();

    }

    public static class TextMessageFactory implements MessageDecoder {
        @Override
        public ProtocolMessage decode(MessageReader buffer) {
            return create(buffer);
        }

        public TextMessage create(MessageReader buffer) {
            return new TextMessage(buffer);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextMessage)) return false;

        TextMessage that = (TextMessage) o;

        return message != null ? message.equals(that.message) : that.message == null;

    }

    @Override
    public int hashCode() {
        return message != null ? message.hashCode() : 0;
    }
}
