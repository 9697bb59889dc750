package com.mivilin.rescuesdk.internal;

/**
 * Serves one accepted transport of a protocol until it is disconnected.
 */
public interface Session extends Disconnectable {
    void start();
}
