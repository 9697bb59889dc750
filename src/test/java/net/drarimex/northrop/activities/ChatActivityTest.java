package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;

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
        Spinner spinner = activity.findViewById(R.id.call_spinner);
        assertEquals(1, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("IT Chat", spinner.getSelectedItem());
    }
}
