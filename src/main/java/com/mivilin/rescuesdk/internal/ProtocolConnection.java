package com.mivilin.rescuesdk.internal;

import java.io.IOException;

/**
 * The exchange on a transport after its session has greeted it. It reports its end to the
 * disconnect listeners.
 */
public interface ProtocolConnection extends Disconnectable {
    void start() throws IOException;
}
