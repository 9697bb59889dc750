package com.mivilin.rescuesdk.api.session;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;

/**
 * A remote-support session. Its state changes arrive as events on its bus.
 */
public interface Session {

    EventDispatcher getEventBus();

    void connect(SessionConfig config);

    void disconnect();

    /**
     * Returns the extension of that class the session was created with, or null.
     */
    <T> T getExtension(Class<T> type);
}
