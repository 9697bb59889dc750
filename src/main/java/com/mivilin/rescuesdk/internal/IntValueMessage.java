/*
 * Decoded protocol message that carries a single int read from the message reader. Since its
 * constructor is private, instances come only through the nested factory, which serves as its
 * MessageDecoder.
 */
package com.mivilin.rescuesdk.internal;

public class IntValueMessage implements ProtocolMessage {

    int value;

    private IntValueMessage(MessageReader buffer) {
        value = buffer.readInt();
    }

    public int getValue() {
        return value;
    }

    public static class IntValueMessageFactory implements MessageDecoder {
        @Override
        public ProtocolMessage decode(MessageReader buffer) {
            return create(buffer);
        }

        public IntValueMessage create(MessageReader buffer) {
            return new IntValueMessage(buffer);
        }
    }
}
