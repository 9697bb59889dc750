package com.mivilin.rescuesdk.api;

import android.app.Application;

import com.mivilin.rescuesdk.internal.ForegroundChecker;

/**
 * SDK set-up done once by the host app.
 */
public class RescueSDK {

    private RescueSDK() {
    }

    /**
     * Records when the app's activities start and stop, so the SDK knows whether the app is in the
     * foreground (a permission request then opens a screen instead of posting a notification).
     */
    public static void initializeLifecycleReporter(Application application) {
        application.registerActivityLifecycleCallbacks(ForegroundChecker.newLifecycleReporter());
    }
}
