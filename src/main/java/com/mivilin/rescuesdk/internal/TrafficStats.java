/*
 * Holds an immutable pair of byte counts, received and sent, with value equality: two instances
 * are equal exactly when both counts match, and hashCode mixes the same two fields so equal
 * instances hash alike.
 */
package com.mivilin.rescuesdk.internal;

/**
 * Bytes received and sent; equal when both counts are equal.
 */
public final class TrafficStats {
    private final long inputBytes;
    private final long outputBytes;

    public TrafficStats(long inputBytes, long outputBytes) {
        this.inputBytes = inputBytes;
        this.outputBytes = outputBytes;
    }

    public long getInputBytes() {
        return inputBytes;
    }

    public long getOutputBytes() {
        return outputBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrafficStats)) return false;
        TrafficStats that = (TrafficStats) o;
        return inputBytes == that.inputBytes && outputBytes == that.outputBytes;
    }

    @Override
    public int hashCode() {
        // Example: input 1 and output 2 give 31 * 1 + 2 = 33, while swapping them gives 31 * 2 + 1
        // = 63, so the order of the counts matters.
        return 31 * Long.hashCode(inputBytes) + Long.hashCode(outputBytes);
    }
}
