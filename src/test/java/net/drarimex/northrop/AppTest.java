/*
 * Checks that App.finish finishes and removes the app's task, using a Robolectric shadow task
 * installed as the activity manager's only app task.
 */
package net.drarimex.northrop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void finishEndsTheAppsTask() {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        // The activity manager's task list holds only this task, so it has to be the one
        // App.finish ends.
        shadowOf((ActivityManager) App._instance.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));

        App.finish();

        assertTrue(shadowOf(task).isFinishedAndRemoved());
    }
}
