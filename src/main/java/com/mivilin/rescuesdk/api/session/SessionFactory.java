package com.mivilin.rescuesdk.api.session;

import android.content.Context;

import com.mivilin.rescuesdk.internal.RescueSession;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds sessions with the extensions asked for.
 */
public class SessionFactory {

    private final Set<Class<?>> extensions = new LinkedHashSet<>();

    private SessionFactory() {
    }

    public static SessionFactory newInstance() {
        return new SessionFactory();
    }

    public SessionFactory useExtension(Class<?> extension) {
        extensions.add(extension);
        return this;
    }

    /**
     * The session is handed to the callback before this method returns.
     */
    public void create(Context context, String devKey, SessionCreationCallback callback) {
        callback.onSessionCreated(new RescueSession(context, devKey, extensions));
    }

    public interface SessionCreationCallback {
        void onSessionCreated(Session session);
    }
}
