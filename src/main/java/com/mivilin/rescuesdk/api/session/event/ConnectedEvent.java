package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Sent when the remote-support service has accepted the session.
 */
public class ConnectedEvent {

    private final Session session;

    public ConnectedEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
