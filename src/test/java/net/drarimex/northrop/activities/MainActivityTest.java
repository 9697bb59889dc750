/*
 * Checks MainActivity's main screen for a signed-in user. It covers the fragment shown in
 * home_content, the contact rows and the screens they open, and the support call with its
 * confirmation dialog and phone permissions. It also covers the feedback page and back navigation
 * between tabs. setUp signs in before each test and builds MainActivity from the intent the
 * sign-in returns. Logging is checked through the AddLogActions requests the backend recorded.
 * Idling the main looper lets fragment changes and posted work take effect before assertions.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.fragments.ContactFragment;
import net.drarimex.northrop.fragments.FeedbackFragment;
import net.drarimex.northrop.fragments.NewsFragment;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.ContactCenterServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Built fresh in setUp for each test from the sign-in's result intent.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        startBackend();
        activity = Robolectric.buildActivity(MainActivity.class, signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD)).setup().get();
    }

    /**
     * Returns whatever fragment currently fills home_content, so tests can check which tab is
     * shown with instanceof.
     */
    private Object shownTab() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    /**
     * Selects a tab the way a tap on the bottom bar does, then idles so the fragment transaction
     * has run before the caller looks.
     */
    private void selectTab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationBar)).setSelectedItemId(id);
        idle();
    }

    /**
     * Runs everything queued on the main looper, such as fragment transactions and posted clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True once any AddLogActions request carries the given screen name in param7. It is polled
     * through idleUntil because the log request is sent asynchronously.
     */
    private boolean logged(String screen) {
        return ContactCenterServer.requests("AddLogActions").stream().anyMatch(r -> screen.equals(r.field("param7")));
    }

    @Test
    public void contactIsShownFirstAndLogged() {
        assertTrue(shownTab() instanceof ContactFragment);
        // The screen log arrives after setup, so it is awaited first. param2 of the first log
        // request must carry the signed-in user's e-mail.
        idleUntil(() -> logged("Contact"));
        assertEquals(ANNA, ContactCenterServer.requests("AddLogActions").get(0).field("param2"));
    }

    @Test
    public void chatOpensTheChatPageWithEmailTokenAndLanguage() {
        // The expected chat link joins the e-mail, the token decrypted from preferences, and EN.
        // Decrypting in the test keeps the comparison independent of how the token is stored.
        activity.findViewById(R.id.ll_chat).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("https://support.example/boldchat/client/chat.aspx?user=" + ANNA
                + "&token=" + Utils.decrypt(prefs().getString("token", "")) + "&lng=EN", chat.getStringExtra("link"));
    }

    @Test
    public void contactRowsOpenTheirScreens() {
        // All contact rows share one parent, and the rows built from the menu follow ll_call, so
        // positions are counted from there.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.ll_call).getParent();
        activity.findViewById(R.id.ll_call).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The menu's tabs other than "sys" ones, in show order; News opens in the content area.
        String[][] tabs = {{"Chat with an agent", ChatActivity.class.getName()},
                {"Schedule a callback", RequestCallActivity.class.getName()},
                {"Schedule with the Tech Bar", SelectTechbarActivity.class.getName()},
                {"E-mail", EmailActivity.class.getName()}, {"History", HistoryActivity.class.getName()},
                {"Ticket status", ViewAllActivity.class.getName()}, {"News", null},
                {"Video support", VideoSupportActivity.class.getName()}};
        // first is the index just after ll_call. The parent must hold exactly one row per tabs
        // entry after it, so an extra or missing row fails here.
        int first = rows.indexOfChild(activity.findViewById(R.id.ll_call)) + 1;
        assertEquals(first + tabs.length, rows.getChildCount());
        for (int i = 0; i < tabs.length; i++) {
            TextView row = (TextView) rows.getChildAt(first + i);
            assertEquals(tabs[i][0], row.getText().toString());
            // Each row is clicked in turn. A null expected class means no activity starts, as for
            // News, which swaps the fragment instead.
            row.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(tabs[i][1], next == null ? null : next.getComponent().getClassName());
            // Index 1 is the callback row, which must pass serviceType CALLBACK. Index 2 is the
            // Tech Bar row, which passes its own label as toolbar_title.
            if (i == 1) {
                assertEquals("CALLBACK", next.getStringExtra("serviceType"));
            } else if (i == 2) {
                assertEquals("Schedule with the Tech Bar", next.getStringExtra("toolbar_title"));
            }
        }
        // Idling applies the fragment change from the News click. Back from News must then return
        // to Contact.
        idle();
        assertTrue(shownTab() instanceof NewsFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shownTab() instanceof ContactFragment);
    }

    @Test
    public void supportCallAsksThenDialsWithThePhonePermissions() {
        // Both phone permissions are granted up front, so the call goes straight out once the
        // dialog is confirmed.
        shadowOf(App._instance).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.ll_support_call).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button reads No, so the negative button is the one that confirms. Clicking
        // it must start ACTION_CALL with the support number.
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15555550123", call.getDataString());
    }

    @Test
    public void supportCallAsksForThePhonePermissionsFirst() {
        // Without the phone permissions, confirming asks only for READ_PHONE_STATE. The
        // started-activity queue is then cleared so the later assertion sees only what follows the
        // grant.
        activity.findViewById(R.id.ll_support_call).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();

        // With the grant set on the shadow and passed as the result, the permission callback
        // itself must place the call.
        shadowOf(App._instance).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+15555550123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackShowsItsPage() {
        // The feedback page URL carries the e-mail and decrypted token but, unlike the chat link,
        // no language. The feedback screen is logged as well.
        selectTab(R.id.navigation_feedback);
        assertTrue(shownTab() instanceof FeedbackFragment);
        WebView page = activity.findViewById(R.id.wb_feedback);
        assertEquals("https://support.example/servicenow/views/client/contact/contact.html?user=" + ANNA
                + "&token=" + Utils.decrypt(prefs().getString("token", "")), shadowOf(page).getLastLoadedUrl());
        idleUntil(() -> logged("Feedback"));
    }

    @Test
    public void backOnAnotherTabReturnsToContactAndBackOnContactCloses() {
        // Back on a tab other than Contact switches to Contact without finishing. A second back on
        // Contact finishes the activity.
        selectTab(R.id.navigation_settings);
        activity.onBackPressed();
        idle();
        assertTrue(shownTab() instanceof ContactFragment);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
