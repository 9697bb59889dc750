package com.mivilin.rescuesdk.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the SDK's classes their slf4j loggers.
 */
public final class Loggers {

    private Loggers() {
    }

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
