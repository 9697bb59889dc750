package com.mivilin.rescuesdk.internal;

/**
 * Receives data buffers. The exclusive flag and the priority describe the sink to whatever feeds
 * data to sinks; DiscardingSink, for example, is not exclusive and has priority 1.
 */
public abstract class DataSink {
    protected final boolean exclusive;
    protected final int priority;

    protected DataSink(boolean exclusive, int priority) {
        this.exclusive = exclusive;
        this.priority = priority;
    }

    public abstract void handleData(byte[] buffer);
}
