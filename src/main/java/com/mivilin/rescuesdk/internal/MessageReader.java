package com.mivilin.rescuesdk.internal;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads one binary message in MessageWriter's layout. The header is read on construction, so the
 * reads start at the payload, ready for the type's MessageDecoder.
 */
public class MessageReader {
    private final ByteBuffer buffer;
    private final int type;
    private final int dataLength;

    public MessageReader(byte[] message) {
        buffer = ByteBuffer.wrap(message);
        type = buffer.getInt();
        dataLength = buffer.getInt();
    }

    /**
     * The message type from the header, which selects the decoder.
     */
    public int getType() {
        return type;
    }

    /**
     * The payload length in bytes from the header.
     */
    public int getDataLength() {
        return dataLength;
    }

    public int readInt() {
        return buffer.getInt();
    }

    /**
     * Four bytes holding the float's IEEE-754 bits.
     */
    public float readFloat() {
        return buffer.getFloat();
    }

    /**
     * The next nBytes bytes as UTF-8 text.
     */
    public String readString(int nBytes) {
        byte[] bytes = new byte[nBytes];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
