/*
 * Drives the callback time-slot screen against the local contact-center backend, with a user
 * signed in before each test. Each test starts the screen with one slot for tomorrow, taps that
 * row and presses confirm. It then reads the requests the backend recorded. A new booking must
 * schedule, create and log a callback, while a screen opened from a history entry must edit the
 * booking and update that entry instead. The helpers build the slot key, start the screen, pick,
 * book and fetch the history row in that chain.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.model.CallbackHistoryTable;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.backend.ContactCenterServer;
import stubs.backend.ContactCenterServer.Request;

@RunWith(RobolectricTestRunner.class)
public class SelectTimeslotActivityTest {

    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
    }

    @Test
    public void pickingASlotEnablesConfirm() {
        // With no history entry the screen works as a new booking.
        SelectTimeslotActivity a = start(null, slot(11));
        Button confirm = a.findViewById(R.id.btn_request_callback);
        // The text color before any pick is taken as the disabled look, and a click now must send
        // no scheduleCallback request.
        int disabled = confirm.getCurrentTextColor();
        confirm.performClick();
        assertTrue(ContactCenterServer.requests("scheduleCallback").isEmpty());

        // The first tap selects the only slot and turns the text white, and a second tap on the
        // same row deselects it, bringing the disabled color back.
        pick(a);
        assertEquals(a.getColor(R.color.white), confirm.getCurrentTextColor());
        pick(a);
        assertEquals(disabled, confirm.getCurrentTextColor());
    }

    @Test
    public void confirmSchedulesCreatesTheBookingRecordsItAndReturnsDone() {
        String slot = slot(12);
        SelectTimeslotActivity a = book(null, slot);
        // The history record comes last in the booking chain, so once it has arrived the schedule
        // and create requests have been recorded too.
        idleUntil(() -> !ContactCenterServer.requests("AddHistoryOneContact").isEmpty());

        assertEquals(slot, ContactCenterServer.requests("scheduleCallback").get(0).field("_desired_time"));
        Request created = ContactCenterServer.requests("createACallBack").get(0);
        assertEquals(slot, created.field("scheduleDate"));
        assertEquals("queue-callback-en", created.field("queueId"));
        Request recorded = ContactCenterServer.requests("AddHistoryOneContact").get(0);
        // The logged entry holds the conversation ID returned for the booking, which the edit test
        // later uses to find the entry.
        assertFalse(recorded.field("genesysRequestID").isEmpty());
        assertEquals("1", recorded.field("status"));
        assertEquals("callback", recorded.field("actionType"));
        assertEquals(slot, recorded.field("requestDateTime"));
        // Result code 100 with done set to true is what the calling screen gets back from a
        // finished booking.
        assertEquals(100, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("done", false));
    }

    @Test
    public void fromHistoryEditsTheBookingAndUpdatesTheEntry() {
        // A first booking produces the history entry that the edit needs, and its conversation ID
        // is read from the logged history request.
        book(null, slot(13));
        idleUntil(() -> !ContactCenterServer.requests("AddHistoryOneContact").isEmpty());
        String conversation = ContactCenterServer.requests("AddHistoryOneContact").get(0).field("genesysRequestID");
        History entry = historyEntry(conversation);

        String moved = slot(14);
        // Passing the entry puts the screen in edit mode, so the requests become editACallBack and
        // UpdateHistoryOneContact instead of create and add.
        SelectTimeslotActivity a = book(entry, moved);
        Request edited = ContactCenterServer.requests("editACallBack").get(0);
        assertEquals(conversation, edited.field("genesysRequestId"));
        assertEquals(moved, edited.field("scheduleDate"));
        Request updated = ContactCenterServer.requests("UpdateHistoryOneContact").get(0);
        assertEquals(entry.getId(), updated.field("historyID"));
        assertEquals("SUCCESS", updated.field("status"));
        // The stored time is the slot's first 16 characters with T turned into a space and :00
        // appended, so a key ending in T14:00:00.000Z is stored as that day followed by 14:00:00.
        assertEquals(moved.substring(0, 16).replace('T', ' ') + ":00", historyEntry(conversation).getRequestDateTime());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("done", false));
    }

    /** Tomorrow at this hour UTC, inside the callback service's hours, as a slot key. */
    private static String slot(int hour) {
        // Both the date and the hour are taken in UTC, so the slot does not depend on the
        // machine's time zone, and each test passes its own hour.
        Instant t = LocalDate.now(ZoneOffset.UTC).plusDays(1).atTime(hour, 0).toInstant(ZoneOffset.UTC);
        // The key has millis and a literal Z, so hour 12 gives a key ending in T12:00:00.000Z.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(t);
    }

    /** The screen as RequestCallActivity opens it, with one slot. */
    private static SelectTimeslotActivity start(History history, String slot) {
        // The screen gets display labels and slot keys as parallel lists, and index 0 of each
        // describes the one slot.
        ArrayList<String> dates = new ArrayList<>(List.of(slot));
        // The label is a day text joined to the slot's HH:mm by '*', and substring(11, 16) of a
        // key ending in T12:00:00.000Z gives 12:00. The service is the first CALLBACK subject in
        // the app's services table.
        Intent intent = new Intent(App._instance, SelectTimeslotActivity.class)
                .putExtra("array", new String[]{"Fri 01 May*" + slot.substring(11, 16)})
                .putExtra("dates", dates)
                .putExtra("selectedService", App._instance.servicesTable.getSubjects("CALLBACK").get(0))
                .putExtra("serviceType", "CALLBACK")
                .putExtra("history", history);
        return Robolectric.buildActivity(SelectTimeslotActivity.class, intent).setup().get();
    }

    private static SelectTimeslotActivity book(History history, String slot) {
        SelectTimeslotActivity a = start(history, slot);
        pick(a);
        a.findViewById(R.id.btn_request_callback).performClick();
        // The caller reads the result and the recorded requests only after the screen has started
        // finishing.
        idleUntil(a::isFinishing);
        return a;
    }

    /** Taps the slot's row; the list redraws, and so sets the button, on the next layout pass. */
    private static void pick(SelectTimeslotActivity a) {
        ListView list = a.findViewById(R.id.lv_dates);
        // The tap goes to the callback_item view inside the first row, which is the only slot.
        list.getChildAt(0).findViewById(R.id.callback_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's history entry of this booking, as GetHistoryOneContact gives it. */
    private static History historyEntry(String genesysRequestID) {
        List<History> rows = new ArrayList<>();
        // A one-element array lets the anonymous callback set a flag that the idleUntil lambda can
        // read, because both must capture an effectively final reference.
        boolean[] done = new boolean[1];
        new RestClient().getApiService().getHistoryOneContact("GetHistoryOneContact",
                Utils.decrypt(prefs().getString("token", "")), null, null, null, new Callback<CallbackHistoryTable>() {
                    @Override
                    public void success(CallbackHistoryTable table, Response response) {
                        rows.addAll(table.getTable());
                        done[0] = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed call fails the test with the error text.
                        fail(String.valueOf(error));
                    }
                });
        idleUntil(() -> done[0]);
        // Rows are matched on the conversation ID, and if none matches the test fails with that ID
        // in the message.
        for (History h : rows) {
            if (genesysRequestID.equals(h.getGenesysRequestID())) {
                return h;
            }
        }
        throw new AssertionError("no history entry " + genesysRequestID);
    }
}
