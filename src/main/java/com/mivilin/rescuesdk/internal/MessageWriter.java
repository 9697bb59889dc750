package com.mivilin.rescuesdk.internal;

import java.nio.ByteBuffer;

/**
 * Builds one binary message: [int32 type][int32 payload length][payload], big-endian. Writing
 * more than the declared length throws BufferOverflowException; bytes not written stay zero.
 */
public class MessageWriter {
    static final int HEADER_SIZE = 8;

    private final ByteBuffer buffer;

    public MessageWriter(int type, int length) {
        buffer = ByteBuffer.allocate(HEADER_SIZE + length);
        buffer.putInt(type);
        buffer.putInt(length);
    }

    /**
     * Four bytes each; a float goes in as Float.floatToIntBits.
     */
    public void writeInts(int... values) {
        for (int value : values) {
            buffer.putInt(value);
        }
    }

    public void writeBytes(byte[] bytes) {
        buffer.put(bytes);
    }

    public byte[] toByteArray() {
        return buffer.array();
    }
}
