/*
 * Checks that the tech-bar screen, opened after a sign-in against the local backend, sends both of
 * its rows to WebViewActivity. Each link carries the signed-in e-mail and the decrypted session
 * token, and only the appointments link also adds the language.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectTechbarActivityTest {

    @Test
    public void bothPagesOpenWithTheUsersEmailAndToken() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
        // The token is stored encrypted, so it is decrypted here to compare with the value the
        // screen writes into the link.
        String token = Utils.decrypt(prefs().getString("token", ""));
        SelectTechbarActivity a = Robolectric.buildActivity(SelectTechbarActivity.class,
                new Intent(App._instance, SelectTechbarActivity.class).putExtra("toolbar_title", "Tech Bar")).setup().get();
        String pages = "https://contact.example/servicenow/views/portal/techbar/";

        // Each click starts one activity, and getNextStartedActivity takes them off the queue in
        // order, so the second check reads the second row's intent.
        a.findViewById(R.id.rl_view_interact).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(pages + "appointments/techbar.html?user=" + ANNA + "&token=" + token + "&lang=EN",
                view.getStringExtra("link"));

        a.findViewById(R.id.rl_new_appointment).performClick();
        assertEquals(pages + "scheduleAppointment/techbar.html?user=" + ANNA + "&token=" + token,
                shadowOf(a).getNextStartedActivity().getStringExtra("link"));
    }
}
