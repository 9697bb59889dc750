/*
 * Covers the history list screen, for a user who has entries and for one who has none. setUp
 * starts the backend, and each test then signs in its own user. Every test waits for the
 * asynchronous load before checking the screen. One test also follows a tap on a row into the
 * detail screen.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.model.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.ContactCenterServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Before
    public void setUp() {
        startBackend();
    }

    private static HistoryActivity start() {
        return Robolectric.buildActivity(HistoryActivity.class, new Intent(App._instance, HistoryActivity.class))
                .setup().get();
    }

    @Test
    public void theListShowsTheServersEntriesAndOpensOneInDetail() {
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
        HistoryActivity activity = start();
        ListView list = activity.findViewById(R.id.listView);
        // The entries load asynchronously, so the test waits for ANNA's two. The request count
        // then checks that the list was fetched exactly once.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(1, ContactCenterServer.requests("GetHistoryOneContact").size());

        // Tapping row 0 starts the detail screen. The tapped entry travels in the intent as the
        // Serializable extra "history".
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        History entry = (History) detail.getSerializableExtra("history");
        assertEquals("Callback from the IT Service Desk", entry.getSubject());
        assertEquals("CANCELLED", entry.getStatus());
    }

    @Test
    public void withNoEntriesTheNoDataTextShows() {
        // BEN has no recorded entries.
        signIn(BEN, BEN_PHONE, BEN_PASSWORD);
        HistoryActivity activity = start();
        TextView noHistory = activity.findViewById(R.id.noHistory);
        idleUntil(() -> noHistory.getVisibility() == View.VISIBLE);
        assertEquals("There is no data recorded", noHistory.getText().toString());
        // When the no-data text shows, the list itself is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
    }
}
