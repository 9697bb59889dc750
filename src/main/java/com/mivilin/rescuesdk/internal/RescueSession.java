package com.mivilin.rescuesdk.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectingEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectionErrorEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session the API hands out. connect reaches the remote-support service at the address in the
 * system property rescuesdk.service.address (host:port, default 127.0.0.1:18750) and sends, one
 * line each, "KEY <developer key>" and "PIN <pin code>"; the answer line "OK" accepts the session,
 * any other answer refuses it.
 */
public class RescueSession implements Session {

    public static final String ADDRESS_PROPERTY = "rescuesdk.service.address";
    public static final String DEFAULT_ADDRESS = "127.0.0.1:18750";

    /**
     * Sessions by id, for PermissionHelperActivity; a session nobody holds any more drops out.
     */
    private static final Map<String, WeakReference<RescueSession>> sessions = new ConcurrentHashMap<>();

    private final String devKey;
    private final EventDispatcher eventBus = new EventDispatcher();
    private final Map<Class<?>, Object> extensions = new HashMap<>();
    private final SessionInfo sessionInfo = new SessionInfo(UUID.randomUUID().toString());
    private volatile Transport transport;
    private volatile boolean disconnected;

    public RescueSession(Context context, String devKey, Set<Class<?>> extensionTypes) {
        this.devKey = devKey;
        if (extensionTypes.contains(CameraStreamingExtension.class)) {
            extensions.put(CameraStreamingExtension.class, new CameraStreamingExtension(context, eventBus));
        }
        // Permission requests sent on this bus open PermissionHelperActivity or post a notification.
        eventBus.add(new PermissionNotifier(context, new ForegroundChecker(),
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                new Handler(Looper.getMainLooper()), eventBus));
        sessions.put(sessionInfo.getSessionId(), new WeakReference<>(this));
    }

    public static RescueSession find(String sessionId) {
        WeakReference<RescueSession> session = sessionId == null ? null : sessions.get(sessionId);
        return session == null ? null : session.get();
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public EventDispatcher getEventBus() {
        return eventBus;
    }

    @Override
    public <T> T getExtension(Class<T> type) {
        return type.cast(extensions.get(type));
    }

    /**
     * Sends ConnectingEvent, then talks to the service on a background thread; ConnectedEvent or
     * ConnectionErrorEvent follows on the bus.
     */
    @Override
    public void connect(SessionConfig config) {
        disconnected = false;
        eventBus.dispatch(new ConnectingEvent());
        new Thread(() -> open(config.getPinCode()), "rescuesdk-connect").start();
    }

    private void open(String pinCode) {
        try {
            String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
            int colon = address.lastIndexOf(':');
            Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            transport = new SocketTransport(new NetworkSocket(socket));
            OutputStreamWriter writer = transport.getWriter();
            writer.write("KEY " + devKey + "\n");
            writer.write("PIN " + pinCode + "\n");
            writer.flush();
            if ("OK".equals(transport.getReader().readLine())) {
                eventBus.dispatch(new ConnectedEvent(this));
            } else {
                fail();
            }
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    // Closes what was opened; reported unless disconnect closed it on purpose.
    private void fail() {
        if (transport != null) {
            transport.close();
        }
        if (!disconnected) {
            eventBus.dispatch(new ConnectionErrorEvent());
        }
    }

    @Override
    public void disconnect() {
        disconnected = true;
        if (transport != null) {
            transport.close();
        }
        sessions.remove(sessionInfo.getSessionId());
        eventBus.dispatch(new DisconnectedEvent());
    }

    public static class SessionInfo {

        private final String sessionId;

        SessionInfo(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }
}
