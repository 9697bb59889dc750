package com.mivilin.rescuesdk.internal;

/**
 * Told by ForegroundChecker whether the app is in the foreground right now.
 */
public interface ForegroundCallback {
    void onForeground();

    void onBackground();
}
