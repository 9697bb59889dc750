package com.mivilin.rescuesdk.internal;

/**
 * Sent when the camera capturer reports that capture started.
 */
public class CapturerStartedEvent {
}
