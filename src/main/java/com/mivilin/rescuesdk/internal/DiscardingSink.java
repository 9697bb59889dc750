/*
 * Data sink that drops every buffer it receives. It passes false and priority 1 to DataSink, and
 * Qualified is a runtime-retained injection qualifier for binding it.
 */
package com.mivilin.rescuesdk.internal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

public class DiscardingSink extends DataSink {
    private static final int PRIORITY = 1;

    @Retention(RetentionPolicy.RUNTIME)
    @Qualifier
    public @interface Qualified {}

    public DiscardingSink() {
        super(false, PRIORITY);
    }

    @Override
    public void handleData(byte[] buffer) {
        // Discard the message.
    }
}
