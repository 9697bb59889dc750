/*
 * Encodes a width and height as a type 324 message with an 8-byte payload, matching two 4-byte
 * ints written width first. Equality and hash use both dimensions, so two messages with the same
 * size compare equal.
 */
package com.mivilin.rescuesdk.internal;

public class ResolutionMessage implements EncodableMessage {

    private int width, height;

    public ResolutionMessage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public byte[] encode() {
        MessageWriter buffer = new MessageWriter(MessageTypes.TYPE_324, 8);
        buffer.writeInts(width, height);
        return buffer.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResolutionMessage)) return false;

        ResolutionMessage that = (ResolutionMessage) o;

        if (width != that.width) return false;
        return height == that.height;

    }

    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        return result;
    }
}
