package com.mivilin.rescuesdk.internal;

/**
 * Sent when the camera capturer reports that capture stopped.
 */
public class CapturerStoppedEvent {
}
