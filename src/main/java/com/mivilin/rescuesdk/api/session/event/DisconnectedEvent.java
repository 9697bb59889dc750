package com.mivilin.rescuesdk.api.session.event;

/**
 * Sent when a session's connection has been closed.
 */
public class DisconnectedEvent {
}
