package com.mivilin.rescuesdk.api.session.event;

/**
 * Sent when the remote-support service refuses the session or cannot be reached.
 */
public class ConnectionErrorEvent {
}
