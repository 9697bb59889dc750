/*
 * Checks the ticket-status screen. After sign-in, its web view loads the ticket list with the
 * user's e-mail and the decrypted token in the query, and an AddLogActions request records the
 * action name and the e-mail. A second screen, built after a plus-addressed e-mail is stored, must
 * escape that address so the parsed user parameter comes back unchanged.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.ContactCenterServer;

@RunWith(RobolectricTestRunner.class)
public class ViewAllActivityTest {

    @Test
    public void ticketStatusLoadsWithTheUsersEmailAndTokenAndLogsTheAction() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
        String token = Utils.decrypt(prefs().getString("token", ""));
        ViewAllActivity a = Robolectric.buildActivity(ViewAllActivity.class).setup().get();

        WebView page = a.findViewById(R.id.wb_view_all);
        assertEquals("https://support.example/servicenow/views/customer/listTickets.html?user=" + ANNA + "&token=" + token,
                shadowOf(page).getLastLoadedUrl());
        // The log request is sent asynchronously, so the test waits until the backend has recorded
        // one.
        idleUntil(() -> !ContactCenterServer.requests("AddLogActions").isEmpty());
        ContactCenterServer.Request logged = ContactCenterServer.requests("AddLogActions").get(0);
        assertEquals("Ticket Status", logged.field("param7"));
        assertEquals(ANNA, logged.field("param2"));

        // A plus-addressed e-mail reaches the page whole.
        prefs().edit().putString("email", Utils.encrypt("anna+tickets@example.com")).commit();
        // The rebuilt screen reads the newly stored e-mail, and in a query an unescaped + would be
        // read back as a space.
        a = Robolectric.buildActivity(ViewAllActivity.class).setup().get();
        String loaded = shadowOf((WebView) a.findViewById(R.id.wb_view_all)).getLastLoadedUrl();
        assertEquals("anna+tickets@example.com", Uri.parse(loaded).getQueryParameter("user"));
    }
}
