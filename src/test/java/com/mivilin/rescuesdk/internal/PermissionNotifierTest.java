/*
 * Checks how a permission request event on a session's bus becomes a prompt. In the foreground it
 * opens PermissionHelperActivity directly. In the background it posts a notification whose tap
 * opens the helper; after sixty seconds of main-looper time the notification is withdrawn and a
 * cancelled result is reported unless the request was already answered. The helper's answer
 * arrives as a PermissionResultEvent on the same session bus, where the subscriber collects it.
 * Requests are acted on only between ConnectedEvent and disconnect, and Robolectric shadows record
 * the started activities and posted notifications.
 */
package com.mivilin.rescuesdk.internal;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mivilin.rescuesdk.R;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.internal.app.PermissionHelperActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app's own App registers the lifecycle reporter, so a started activity means foreground. */
@RunWith(RobolectricTestRunner.class)
public class PermissionNotifierTest {

    /**
     * The results the subscriber receives, in arrival order; tests check its size so that a
     * duplicate or late result would fail them.
     */
    private final List<PermissionResultEvent> results = new ArrayList<>();
    private Application app;
    private RescueSession session;
    private EventDispatcher bus;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The session owns the bus that both the requests and the helper's answers travel on.
        session = new RescueSession(app, "key", Collections.emptySet());
        bus = session.getEventBus();
        bus.add(new Object() {
            @Subscribe
            public void onResult(PermissionResultEvent result) {
                results.add(result);
            }
        });
    }

    @Test
    public void foregroundRequestOpensTheHelperThatAnswersOnTheSessionBus() {
        // setup takes the activity through creation, start and resume before any request is made.
        Robolectric.buildActivity(Activity.class).setup();
        // ConnectedEvent has to come first, because requests outside a connected session are
        // dropped, as the last test shows.
        bus.dispatch(new ConnectedEvent(session));
        bus.dispatch(new PermissionRequestEvent(7, CAMERA));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionHelperActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the session id so that the helper's answer can reach this session's
        // bus.
        assertEquals(session.getSessionInfo().getSessionId(), intent.getStringExtra(PermissionHelperActivity.EXTRA_SESSION_ID));
        // The foreground path posts no notification at all.
        assertEquals(0, notifications.size());

        PermissionHelperActivity helper = Robolectric.buildActivity(PermissionHelperActivity.class, intent).setup().get();
        // The helper asks the system with the same request code, 7, that the request event
        // carried.
        assertEquals(7, shadowOf(helper).getLastRequestedPermission().requestCode);
        // Simulates the system's answer; a granted permission is reported as RESULT_OK under the
        // original code.
        helper.onRequestPermissionsResult(7, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, results.size());
        assertEquals(7, results.get(0).getRequestCode());
        assertEquals(Activity.RESULT_OK, results.get(0).getResultCode());
        // The helper finishes itself once it has answered.
        assertTrue(helper.isFinishing());
    }

    @Test
    public void backgroundRequestPostsANotificationWithdrawnAfterAMinute() {
        bus.dispatch(new ConnectedEvent(session));
        bus.dispatch(new PermissionRequestEvent(8, CAMERA));

        // With no started activity no screen opens; the request goes to a notification instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.rescuesdk_PERMISSION_TITLE), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PermissionHelperActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(session.getSessionInfo().getSessionId(), open.getStringExtra(PermissionHelperActivity.EXTRA_SESSION_ID));
        // The request code travels in the notification's intent, so the helper opened from it can
        // answer under code 8.
        assertEquals(8, open.getIntExtra(PermissionRequestEvent.EXTRA_REQUEST_CODE, 0));

        // Advances the main looper's clock by 60 s, which runs the scheduled withdrawal of the
        // notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, notifications.size());
        assertEquals(8, results.get(0).getRequestCode());
        // A request left unanswered is reported as RESULT_CANCELED with its own code.
        assertEquals(Activity.RESULT_CANCELED, results.get(0).getResultCode());
    }

    @Test
    public void requestAnsweredFromTheNotificationGetsNoLaterCancelledResult() {
        bus.dispatch(new ConnectedEvent(session));
        bus.dispatch(new PermissionRequestEvent(10, CAMERA));
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        PermissionHelperActivity helper = Robolectric.buildActivity(PermissionHelperActivity.class, open).setup().get();
        // Answers through the helper opened by the notification's own saved intent, as a tap
        // would.
        helper.onRequestPermissionsResult(10, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Exactly one result: once the request is answered, the 60 s timer must not add a
        // cancelled one.
        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, results.get(0).getResultCode());
    }

    @Test
    public void requestsOutsideAConnectedSessionAreDropped() {
        Robolectric.buildActivity(Activity.class).setup();
        // This request comes before ConnectedEvent, and the same code is sent again after
        // disconnect; both must be ignored even though an activity is in the foreground.
        bus.dispatch(new PermissionRequestEvent(9, CAMERA));
        bus.dispatch(new ConnectedEvent(session));
        session.disconnect();
        bus.dispatch(new PermissionRequestEvent(9, CAMERA));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications.size());
    }
}
