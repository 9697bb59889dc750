package com.mivilin.rescuesdk.internal;

/**
 * A peer that protocol lines are sent to.
 */
public interface ProtocolClient {
    int id();

    /**
     * Sends one line built with String.format from fmt and args.
     */
    void sendFormatted(String fmt, Object... args);
}
