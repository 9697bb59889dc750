/*
 * Sums the traffic of its child counters into one TrafficStats. A child that reports closed is
 * read one last time, its bytes move into the closed totals, and it is dropped from the list, so
 * its traffic still counts on later calls.
 */
package com.mivilin.rescuesdk.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ByteCounterGroup implements ByteCounter {
    private List<ByteCounter> children = new ArrayList<>();
    long closedBytesIn = 0L;
    long closedBytesOut = 0L;

    /**
     * The group itself never reports closed, so a containing group keeps polling it.
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    public synchronized void addChild(ByteCounter byteCounter) {
        children.add(byteCounter);
    }

    @Override
    public synchronized TrafficStats getByteCount() {
        long inputBytes = 0;
        long outputBytes = 0;

        for (Iterator<ByteCounter> counterIt = children.iterator(); counterIt.hasNext(); ) {
            final ByteCounter byteCounter = counterIt.next();
            final TrafficStats byteCount = byteCounter.getByteCount();
            // Example: a closed child showing 100 in and 40 out adds them to the closed totals and
            // is removed; every later result still includes 100 and 40.
            if (byteCounter.isClosed()) {
                closedBytesIn += byteCount.getInputBytes();
                closedBytesOut += byteCount.getOutputBytes();
                counterIt.remove();
            } else {
                inputBytes += byteCount.getInputBytes();
                outputBytes += byteCount.getOutputBytes();
            }
        }
        inputBytes += closedBytesIn;
        outputBytes += closedBytesOut;

        return new TrafficStats(inputBytes, outputBytes);
    }
}
