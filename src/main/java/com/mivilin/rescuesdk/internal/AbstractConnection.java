/*
 * Keeps a list of disconnect listeners and tells them once that the connection has gone. The
 * disconnected flag flips under the object's lock, the listeners are copied there, and they are
 * then called outside it. A listener added after that point is called at once instead of being
 * stored.
 */
package com.mivilin.rescuesdk.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractConnection implements Disconnectable {
    private List<Disconnectable.Listener> listeners = new ArrayList<>();
    private boolean disconnected;
    private AtomicBoolean disconnectRequested = new AtomicBoolean();

    @Override
    public void addDisconnectListener(Disconnectable.Listener listener) {
        boolean disconnectedOnAdd = false;
        synchronized (this) {
            if (!disconnected) {
                listeners.add(listener);
            } else {
                disconnectedOnAdd = true;
            }
        }
        // The callback runs after the synchronized block ends, so the listener never runs while
        // this object's monitor is held.
        if (disconnectedOnAdd) {
            listener.onDisconnected();
        }
    }

    @Override
    public synchronized boolean removeDisconnectListener(Disconnectable.Listener listener) {
        return listeners.remove(listener);
    }

    protected void notifyDisconnected() {
        List<Disconnectable.Listener> toBeNotified = new ArrayList<>();
        synchronized (this) {
            // Only the first call finds the flag clear; later calls copy nothing and notify no
            // one.
            if (!disconnected) {
                disconnected = true;
                toBeNotified.addAll(listeners);
            }
        }
        for (Disconnectable.Listener listener : toBeNotified) {
            listener.onDisconnected();
        }
    }

    @Override
    public final void disconnect() {
        // Set before doDisconnect, so isDisconnectRequested already returns true while the
        // subclass closes the link.
        disconnectRequested.set(true);
        doDisconnect();
    }

    /**
     * Protected disconnect method which is responsible for closing up the connection
     */
    protected abstract void doDisconnect();

    @Override
    public boolean isDisconnectRequested() {
        return disconnectRequested.get();
    }
}
