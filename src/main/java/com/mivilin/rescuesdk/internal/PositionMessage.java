/*
 * Decoded message holding an int value followed by two float coordinates. The private constructor
 * reads them in that order and is reached only through the nested factory.
 */
package com.mivilin.rescuesdk.internal;

public class PositionMessage implements ProtocolMessage {

    int value;
    float x;
    float y;

    private PositionMessage(MessageReader buffer) {
        value = buffer.readInt();
        x = buffer.readFloat();
        y = buffer.readFloat();
    }

    public int getValue() {
        return value;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public static class PositionMessageFactory implements MessageDecoder {
        @Override
        public ProtocolMessage decode(MessageReader buffer) {
            return create(buffer);
        }

        public PositionMessage create(MessageReader buffer) {
            return new PositionMessage(buffer);
        }
    }
}
