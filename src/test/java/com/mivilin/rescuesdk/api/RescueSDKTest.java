/*
 * Checks under Robolectric that activity lifecycle changes reach ForegroundChecker. With one
 * activity set up the checker reports foreground, and once that activity is paused and stopped it
 * reports background.
 */
package com.mivilin.rescuesdk.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mivilin.rescuesdk.internal.ForegroundCallback;
import com.mivilin.rescuesdk.internal.ForegroundChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RescueSDKTest {

    private static String state() {
        // A one-element array lets the anonymous callback write the result; it stays null if
        // neither method runs before check returns.
        String[] seen = {null};
        new ForegroundChecker().check(new ForegroundCallback() {
            public void onForeground() {
                seen[0] = "foreground";
            }

            public void onBackground() {
                seen[0] = "background";
            }
        });
        return seen[0];
    }

    // App.onCreate calls RescueSDK.initializeLifecycleReporter.
    @Test
    public void lifecycleReporterFeedsTheForegroundChecker() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("foreground", state());
        controller.pause().stop();
        assertEquals("background", state());
    }
}
