/*
 * Checks the splash screen's timed hand-off on Robolectric's virtual looper clock. Nothing has
 * started after 1400 ms, and after 100 ms more LoginActivity has started and the splash is
 * finishing.
 */
package net.drarimex.northrop.activities;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void opensLoginAfterOneAndAHalfSeconds() {
        try (ActivityController<SplashScreenActivity> splash =
                     Robolectric.buildActivity(SplashScreenActivity.class).setup()) {
            // The looper clock is moved by hand, so the delay is exact and no real time passes.
            ShadowLooper.idleMainLooper(1400, MILLISECONDS);
            assertNull(shadowOf(splash.get()).getNextStartedActivity());

            // This brings the total to 1500 ms, which runs the delayed start of the login screen.
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(splash.get().isFinishing());
        }
    }
}
