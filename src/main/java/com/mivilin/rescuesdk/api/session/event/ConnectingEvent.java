package com.mivilin.rescuesdk.api.session.event;

/**
 * Sent when a session starts connecting to the remote-support service.
 */
public class ConnectingEvent {
}
