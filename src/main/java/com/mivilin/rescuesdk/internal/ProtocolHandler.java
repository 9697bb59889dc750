package com.mivilin.rescuesdk.internal;

/**
 * Serves the transports accepted for one protocol type, each in its own session.
 */
public abstract class ProtocolHandler {
    private final String type;

    protected ProtocolHandler(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Creates the session for an accepted transport and starts it.
     */
    public Session handle(Transport transport) {
        Session session = createSession(transport);
        session.start();
        return session;
    }

    protected abstract Session createSession(Transport transport);
}
