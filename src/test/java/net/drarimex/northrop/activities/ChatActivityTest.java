/*
 * Checks the chat screen's subject spinner and the page that its OK button opens, signed in as
 * ANNA against the backend from setUp. The expected link is built from the token saved in prefs,
 * so this test depends on what signIn stored there.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
    }

    @Test
    public void theOnlyChatSubjectIsListedAndPreselected() {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(App._instance, ChatActivity.class)).setup().get();
        // The chat screen reuses the call_spinner id for its subject list.
        Spinner spinner = activity.findViewById(R.id.call_spinner);
        assertEquals(1, spinner.getCount());
        // The single subject is preselected at position 0, so OK works without the user choosing a
        // subject.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("IT Chat", spinner.getSelectedItem());
    }

    @Test
    public void okWithASubjectOpensTheChatPage() {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(App._instance, ChatActivity.class)).setup().get();
        activity.findViewById(R.id.btn_chat_ok).performClick();
        // The first activity started after the click is expected to be the web view showing the
        // chat page.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), chat.getComponent().getClassName());
        // The token is saved encrypted, and the link carries its plain form, so the test decrypts
        // it with Utils.decrypt.
        assertEquals("https://support.example/boldchat/client/chat.aspx?user=" + ANNA
                + "&token=" + Utils.decrypt(prefs().getString("token", "")) + "&lng=EN", chat.getStringExtra("link"));
    }
}
