/*
 * setUp stores an encrypted token issued by the backend together with an e-mail copy, then starts
 * MainActivity. backgroundAndReturn takes it through pause, stop, restart and resume. An expired
 * token or an empty answer must clear every preference, start LoginActivity and finish the screen.
 * A live token sends a single CheckLogin on return and leaves the screen running, which also shows
 * the first start sent no check.
 */
package net.drarimex.northrop.activities.baseactivities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.drarimex.northrop.App;
import net.drarimex.northrop.activities.LoginActivity;
import net.drarimex.northrop.activities.MainActivity;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.ContactCenterServer;

/** The session check App runs when a screen comes back from the background. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        startBackend();
        // A stored session, as a login leaves it; the main screen is the first screen started.
        prefs().edit().putString("token", Utils.encrypt(ContactCenterServer.login(ANNA, ANNA_PASSWORD)))
                .putString("email_copy", Utils.encrypt(ANNA)).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends the screen to the background and brings it back. */
    private void backgroundAndReturn() {
        // Pause and stop come before restart and resume, the same lifecycle order as a real trip
        // to the background.
        main.pause().stop();
        main.restart().resume();
    }

    @Test
    public void anExpiredTokenOnReturnClearsTheDataAndOpensLogin() {
        // Resetting the backend forgets the issued token, so the check on return finds it invalid.
        ContactCenterServer.reset();
        backgroundAndReturn();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait, because
        // getNextStartedActivity removes it from the queue.
        idleUntil(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);

        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void anEmptyTableOnReturnAlsoEndsTheSession() {
        App._instance.company = "Unknown Company"; // the stand-in answers it an empty table
        backgroundAndReturn();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);

        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void aLiveTokenOnReturnKeepsTheSessionAndTheFirstStartIsNotChecked() {
        backgroundAndReturn();
        // Exactly one CheckLogin after one return shows that the first start in setUp sent none.
        idleUntil(() -> ContactCenterServer.requests("CheckLogin").size() == 1);
        // No event marks the answer's arrival, so the test waits half a second of real time before
        // checking that nothing was started.
        long answered = System.currentTimeMillis() + 500; // time for the answer to come back
        idleUntil(() -> System.currentTimeMillis() > answered);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
        assertEquals(1, ContactCenterServer.requests("CheckLogin").size());
    }
}
