/*
 * Exercises the video support screen against a local remote-support server. setUp points the
 * session SDK at that server through a system property, grants camera and microphone, stores the
 * translated Connected and Disconnected words, and clears the shared manager before it builds the
 * activity. submit types a PIN one digit per box and presses submit. The tests then check toasts,
 * which layout is visible and the status text, and they dispatch connection events on the
 * manager's bus to bring about the connected and disconnected states. tearDown stops the server
 * and removes the property.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.idleUntil;
import static net.drarimex.northrop.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;
import com.mivilin.rescuesdk.internal.RescueSession;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.resquelens.RescueLensManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.remotesupport.RemoteSupportServer;

@RunWith(RobolectricTestRunner.class)
public class VideoSupportActivityTest {

    private VideoSupportActivity activity;

    @Before
    public void setUp() throws Exception {
        int port = RemoteSupportServer.start(0);
        System.setProperty(RescueSession.ADDRESS_PROPERTY, "127.0.0.1:" + port);
        shadowOf(App._instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The status line shows the texts stored under these keys, which is why the connection
        // events lead to Verbunden and Getrennt.
        prefs().edit().putString("Connected", "Verbunden").putString("Disconnected", "Getrennt").apply();
        // The manager is a process-wide singleton: each test begins with no session.
        RescueLensManager manager = RescueLensManager.getInstance();
        manager.session = null;
        manager.bus = null;
        manager.cameraStreamingExtension = null;
        activity = Robolectric.buildActivity(VideoSupportActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        RemoteSupportServer.stop();
        System.clearProperty(RescueSession.ADDRESS_PROPERTY);
    }

    private void submit(String pin) {
        int[] ids = {R.id.et_pin_1, R.id.et_pin_2, R.id.et_pin_3, R.id.et_pin_4, R.id.et_pin_5, R.id.et_pin_6};
        // Only as many boxes are filled as the PIN has characters, so the PIN must be at most six
        // long to stay within ids.
        for (int i = 0; i < pin.length(); i++) {
            ((EditText) activity.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
        activity.findViewById(R.id.btn_submit).performClick();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_connection_status)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void emptyAndShortPinsShowTheirMessages() {
        // An empty PIN and a three-digit PIN each get their own message, and the PIN layout stays
        // on screen.
        submit("");
        assertEquals("Please, enter the pin code", ShadowToast.getTextOfLatestToast());
        submit("123");
        assertEquals("Please, enter a valid pin code", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.main_lt));
    }

    @Test
    public void sixDigitPinConnectsAndTheRefusedKeyReturnsToPinEntry() {
        int refused = RemoteSupportServer.refusedCount();
        // A six-digit PIN switches to the stream layout at once, showing Connecting and no toast
        // before the server answers.
        submit("123456");
        assertEquals(View.VISIBLE, visibility(R.id.stream_lt));
        assertEquals("Connecting", status());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The server refuses the key, which brings back the PIN layout with the invalid-PIN toast.
        // The refusal count taken first shows the server saw this attempt.
        idleUntil(() -> visibility(R.id.main_lt) == View.VISIBLE);
        assertTrue(RemoteSupportServer.refusedCount() > refused);
        assertEquals("Please, enter a valid pin code", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.stream_lt));
    }

    @Test
    public void sessionEventsSetTheStatusAndTheEndButton() {
        submit("123456");
        // The connected event carries the manager's current session, and the status then shows the
        // stored Connected text along with the end button.
        RescueLensManager.getInstance().bus.dispatch(new ConnectedEvent(RescueLensManager.getInstance().session));
        assertEquals("Verbunden", status());
        assertEquals(View.VISIBLE, visibility(R.id.btn_end_session));

        RescueLensManager.getInstance().bus.dispatch(new DisconnectedEvent());
        assertEquals("Getrennt", status());
    }

    @Test
    public void endSessionDisconnects() {
        submit("123456");
        RescueLensManager.getInstance().bus.dispatch(new ConnectedEvent(RescueLensManager.getInstance().session));
        activity.findViewById(R.id.btn_end_session).performClick();
        assertEquals("Getrennt", status());
        // Ending the call clears the shared session, so setUp resets the manager's fields to keep
        // each test independent.
        assertNull(RescueLensManager.getInstance().session);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReopenedScreenTakesOverTheRunningSession() {
        submit("123456");
        RescueLensManager.getInstance().bus.dispatch(new ConnectedEvent(RescueLensManager.getInstance().session));
        // A second screen is built while the session runs. It must show the live status and become
        // the manager's context, so later events reach it rather than the first screen.
        activity = Robolectric.buildActivity(VideoSupportActivity.class).setup().get();
        assertEquals("Verbunden", status());
        assertSame(activity, RescueLensManager.iVideoSupport.getContext());
        RescueLensManager.getInstance().bus.dispatch(new DisconnectedEvent());
        assertEquals("Getrennt", status());
    }
}
