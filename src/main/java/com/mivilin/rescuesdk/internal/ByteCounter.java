package com.mivilin.rescuesdk.internal;

/**
 * Counts the bytes a connection has received and sent.
 */
public interface ByteCounter {
    /**
     * True once the counted connection is closed; its count then no longer changes.
     */
    boolean isClosed();

    TrafficStats getByteCount();
}
