package net.drarimex.northrop.utils;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered once by App. It keeps the set of networks the system reports as available, which
 * Utils.isNetworkConnected reads.
 */
public class NetworkState extends ConnectivityManager.NetworkCallback {

    private static final Set<Network> available = new HashSet<>();
    private static boolean reported = false;

    public NetworkState() {
    }

    @Override
    public void onAvailable(Network network) {
        synchronized (available) {
            available.add(network);
            reported = true;
        }
    }

    @Override
    public void onLost(Network network) {
        synchronized (available) {
            available.remove(network);
            reported = true;
        }
    }

    /**
     * Null until the first callback has fired; then whether any network is available.
     */
    public static Boolean isConnected() {
        synchronized (available) {
            return reported ? !available.isEmpty() : null;
        }
    }
}
