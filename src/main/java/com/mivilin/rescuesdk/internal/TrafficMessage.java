/*
 * Chat message reporting input and output byte counts, encoded as "TRAFFIC:<in>:<out>\n"; equality
 * and hash follow the wrapped stats.
 */
package com.mivilin.rescuesdk.internal;

import java.util.Locale;

public final class TrafficMessage implements ChatMessage {
    private final TrafficStats stats;

    public TrafficMessage(TrafficStats stats) {
        this.stats = stats;
    }

    @Override
    public String encode() {
        // Example: 10 bytes in and 20 out give "TRAFFIC:10:20\n"; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "TRAFFIC:%d:%d\n", stats.getInputBytes(), stats.getOutputBytes());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null stats hash to 0, and two messages with null stats are equal.
        result = prime * result + ((stats == null) ? 0 : stats.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TrafficMessage other = (TrafficMessage) obj;
        if (stats == null) {
            if (other.stats != null)
                return false;
        } else if (!stats.equals(other.stats))
            return false;
        return true;
    }

}
