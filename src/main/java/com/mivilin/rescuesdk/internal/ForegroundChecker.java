package com.mivilin.rescuesdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.inject.Inject;

/**
 * Tells whether the app has a started activity. The count comes from the lifecycle reporter that
 * RescueSDK.initializeLifecycleReporter registers; without one the app counts as in the background.
 */
public class ForegroundChecker {

    private static volatile LifecycleReporter reporter;

    @Inject
    public ForegroundChecker() {
    }

    /**
     * Returns a new reporter, which from now on is the one checked, counting from zero.
     */
    public static Application.ActivityLifecycleCallbacks newLifecycleReporter() {
        reporter = new LifecycleReporter();
        return reporter;
    }

    public void check(ForegroundCallback callback) {
        LifecycleReporter current = reporter;
        if (current != null && current.startedActivities > 0) {
            callback.onForeground();
        } else {
            callback.onBackground();
        }
    }

    /**
     * Counts activities between onStart and onStop; the next one starts before the last one stops.
     */
    private static class LifecycleReporter implements Application.ActivityLifecycleCallbacks {

        private volatile int startedActivities;

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
