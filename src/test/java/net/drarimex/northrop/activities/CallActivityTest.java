/*
 * Drives the call screen under Robolectric, signed in as ANNA against the backend that setUp
 * starts. The tests check which subjects the spinner offers, what number the dial intent carries,
 * the history record posted after a dial, and the permission requests that come before it. Each
 * test builds a new activity through start(). Answers from the backend arrive asynchronously, so
 * the tests wait on idleUntil conditions rather than asserting straight after a click.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Spinner;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.model.ServiceDefinition;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.ContactCenterServer;
import stubs.backend.ContactCenterServer.Request;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * Runs before every test, so each one begins with the backend started and ANNA signed in.
     */
    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
    }

    /**
     * Passing the intent through setup() takes the activity through its whole start-up, so the
     * spinner is already filled when the activity is returned.
     */
    private CallActivity start() {
        return Robolectric.buildActivity(CallActivity.class, new Intent(App._instance, CallActivity.class))
                .setup().get();
    }

    /** The next dial the screen starts, past any permission request. */
    private static Intent dialled(ShadowActivity shadow) {
        // The one-element array lets the lambda keep the last intent it polled.
        // getNextStartedActivity removes each intent it returns, so intents that are not
        // ACTION_CALL, such as permission screens, are skipped until a dial shows up.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null && Intent.ACTION_CALL.equals(next[0].getAction()));
        return next[0];
    }

    @Test
    public void theOnlyVoiceSubjectIsDialledWithPlusAndRecordedInHistory() {
        // Granting both permissions before the click makes it dial at once instead of asking
        // first.
        shadowOf(App._instance).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        CallActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.call_spinner);
        // With the default data only one subject is listed, and it is already selected.
        assertEquals(1, spinner.getCount());
        assertEquals("IT Service Desk", spinner.getSelectedItem());

        activity.findViewById(R.id.btn_call_ok).performClick();

        Intent call = dialled(shadowOf(activity));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number keeps its leading plus, but the history target below is stored
        // without it: "tel:+4930555010" against "4930555010".
        assertEquals("tel:+4930555010", call.getDataString());
        // The history record is posted after the dial, so the test waits until the backend has
        // received it.
        idleUntil(() -> !ContactCenterServer.requests("AddHistoryOneContact").isEmpty());
        Request added = ContactCenterServer.requests("AddHistoryOneContact").get(0);
        assertEquals("1", added.field("status"));
        assertEquals("talk", added.field("actionType"));
        assertEquals("4930555010", added.field("target"));
    }

    @Test
    public void aSubjectOpenOvernightIsOfferedAtNight() {
        // 23:30 in Berlin (UTC+1), inside the desk's hours of 22:00 to 06:00.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(DateTimeZone.UTC).withTime(22, 30, 0, 0).getMillis());
        // The finally block puts back the system clock even when the assertion fails, so the fixed
        // Joda time cannot reach later tests.
        try {
            // The hours are changed in the app's service table before start(), so the activity
            // reads the overnight window when it builds its list. The closing time is earlier than
            // the opening time, so the window runs past midnight.
            for (ServiceDefinition def : App._instance.servicesTable.getTable()) {
                if (def.getServiceDefinitionID().equals("SD-1")) {
                    def.setOpening_time("22:00");
                    def.setClosing_time("06:00");
                }
            }
            // A count of one means the overnight subject counts as open at 23:30.
            assertEquals(1, ((Spinner) start().findViewById(R.id.call_spinner)).getCount());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void withTwoSubjectsNoneIsPickedAndAnAccessNumberWith000LosesIt() {
        // The German desk stands as a fallback, so both VOICE subjects are offered.
        for (ServiceDefinition def : App._instance.servicesTable.getTable()) {
            if (def.getServiceDefinitionID().equals("SD-2")) def.setFallback(true);
        }
        // Permissions are granted up front so the second click dials without a permission request.
        shadowOf(App._instance).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        CallActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.call_spinner);
        // With two subjects listed, none is preselected.
        assertEquals(2, spinner.getCount());

        activity.findViewById(R.id.btn_call_ok).performClick();
        // Clicking with no choice shows a prompt and starts no activity.
        assertEquals("Please select a subject", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Index 1 is the second subject in the spinner.
        spinner.setSelection(1);
        assertEquals("IT-Servicedesk", spinner.getSelectedItem());
        activity.findViewById(R.id.btn_call_ok).performClick();
        // For this subject the dial string has no leading plus.
        assertEquals("tel:4930555020", dialled(shadowOf(activity)).getDataString());
    }

    /**
     * With no permissions granted, the click asks for READ_PHONE_STATE first. CALL_PHONE is asked
     * only after that grant, and the dial follows only once both have been granted.
     */
    @Test
    public void thePhonePermissionsAreAskedFirstAndTheCallFollowsTheirGrant() {
        CallActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btn_call_ok).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(activity, true);
        assertEquals(Manifest.permission.CALL_PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(activity, true);
        assertEquals("tel:+4930555010", dialled(shadow).getDataString());
    }
}
