/*
 * Tests the settings tab of the main screen after a sign-in against the local backend. setUp
 * starts MainActivity with the sign-in intent and selects the settings item in the bottom bar. It
 * then waits until the language spinner has an adapter, with a short idle before and after. The
 * tests read the profile texts, change location and language, toggle push notifications, open the
 * privacy and feedback pages and log out. Each test checks stored preferences, backend requests or
 * the next started activity.
 */
package net.drarimex.northrop.fragments;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.LoginActivity;
import net.drarimex.northrop.activities.MainActivity;
import net.drarimex.northrop.activities.WebViewActivity;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.ContactCenterServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        startBackend();
        // signIn returns the intent the main screen is started with.
        activity = Robolectric.buildActivity(MainActivity.class, signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD)).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationBar)).setSelectedItemId(R.id.navigation_settings);
        idle();
        Spinner language = activity.findViewById(R.id.sp_settings_language);
        // The language list is filled asynchronously, so the test waits for its adapter before any
        // test touches the spinners.
        idleUntil(() -> language.getAdapter() != null);
        // A further 100 ms idle lets work posted after the adapter was set run as well.
        idle();
    }

    private static void idle() {
        // Moves the looper clock forward 100 ms and runs every post due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheProfile() {
        assertEquals("Anna Berg", text(R.id.tv_fullname));
        assertEquals(ANNA, text(R.id.tv_email));
        // The phone number is stored without a plus and shown with one.
        assertEquals("+" + ANNA_PHONE, text(R.id.tv_phone));
        assertEquals("Example Company", text(R.id.tv_company));
        assertEquals("App version: 1.0", text(R.id.tv_app_version));
    }

    @Test
    public void anotherLocationGoesBackToLoginWithTheReloadFlag() {
        Spinner location = activity.findViewById(R.id.sp_settings_location);
        assertEquals("Berlin", location.getSelectedItem());
        // Index 2 is Pune, as the next check shows, and choosing it stores the location, sets
        // reloadForLocation and returns to login.
        location.setSelection(2);
        idle();
        assertEquals("Pune", Utils.decrypt(prefs().getString("location", "")));
        assertTrue(prefs().getBoolean("reloadForLocation", false));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherLanguageLoadsItsTextsAndRefreshesThem() {
        Spinner language = activity.findViewById(R.id.sp_settings_language);
        language.setSelection(1);
        idleUntil(() -> "Einstellungen".equals(text(R.id.tv_setting_title)));
        // reduce keeps the last GetTranslations request, because an earlier one may come from
        // startup. The request sends the code in lower case, and the stored preference is in upper
        // case.
        assertEquals("de", ContactCenterServer.requests("GetTranslations").stream()
                .reduce((a, b) -> b).get().field("lang"));
        assertEquals("DE", Utils.decrypt(prefs().getString("lang", "")));
        BottomNavigationView bar = activity.findViewById(R.id.bottomNavigationBar);
        // The bottom bar's first title is translated too, so the refresh reaches views outside the
        // fragment.
        assertEquals("Kontakt", bar.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void offlineAnotherLanguageIsUndone() {
        Spinner language = activity.findViewById(R.id.sp_settings_language);
        int shown = language.getSelectedItemPosition();
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // 1 - shown picks the other of the first two entries, whichever one was showing.
        language.setSelection(1 - shown);
        idle();
        // Without a network the change is undone and the spinner goes back to the earlier entry.
        assertEquals(shown, language.getSelectedItemPosition());
    }

    @Test
    public void pushSwitchSendsOneOrZero() {
        TextView push = activity.findViewById(R.id.sw_notification_push);
        // Each click flips the switch. The test waits for each request before the next click, so
        // the order 1 then 0 is certain.
        push.performClick();
        idleUntil(() -> ContactCenterServer.requests("UpdateSubscribeNotifications").size() == 1);
        push.performClick();
        idleUntil(() -> ContactCenterServer.requests("UpdateSubscribeNotifications").size() == 2);
        List<String> sent = ContactCenterServer.requests("UpdateSubscribeNotifications").stream()
                .map(r -> r.field("subscribedToPushNotifications")).collect(Collectors.toList());
        assertEquals(List.of("1", "0"), sent);
    }

    @Test
    public void privacyAndFeedbackOpenTheirPages() {
        activity.findViewById(R.id.rl_privacy_policy_content).performClick();
        Intent privacy = nextStarted();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://privacy.example/privacy-policy.html", privacy.getStringExtra("link"));

        activity.findViewById(R.id.rl_feedback_content).performClick();
        // The feedback link uses lng for the language, not lang.
        assertEquals("https://feedback.example/servicenow/views/contact/contact.html?user=" + ANNA
                + "&token=" + Utils.decrypt(prefs().getString("token", "")) + "&lng=EN", nextStarted().getStringExtra("link"));
    }

    @Test
    public void logoutKeepsOnlyTheKeptKeysAndGoesBackToLogin() {
        String token = Utils.decrypt(prefs().getString("token", ""));
        activity.findViewById(R.id.btn_logout).performClick();
        // In this dialog the negative button is the one that confirms logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(prefs().getString("token", null));
        assertEquals(token, Utils.decrypt(prefs().getString("token_copy", "")));
        assertEquals(ANNA, Utils.decrypt(prefs().getString("email_copy", "")));
        assertEquals(ANNA_PHONE, Utils.decrypt(prefs().getString("phoneNumber", "")));
        // Six keys remain, including the token and e-mail copies and the phone number, while the
        // token itself is removed.
        assertEquals(6, prefs().getAll().size());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
