package com.mivilin.rescuesdk.internal;

/**
 * Something that can be disconnected and tells its listeners when it is.
 */
public interface Disconnectable {

    void addDisconnectListener(Listener listener);

    boolean removeDisconnectListener(Listener listener);

    void disconnect();

    /**
     * True once disconnect has been called, even before the disconnect completes.
     */
    boolean isDisconnectRequested();

    interface Listener {
        void onDisconnected();
    }
}
