/*
 * Exercises the history detail screen for a booked callback. bookCallback makes the two requests a
 * booking needs, waiting on each reply: it creates the callback on the portal, then records it in
 * history. openNewest loads the history list and opens its first row. The tests check the time
 * window and the buttons for future and past callbacks, the requests sent by cancel, and the
 * intent started by reschedule.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.pojos.CreateCallbackResponse;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.backend.ContactCenterServer;
import stubs.backend.ContactCenterServer.Request;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailActivityTest {

    /**
     * Formats instants in UTC with milliseconds and a literal Z. Both booking requests send times
     * in this form.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneId.of("UTC"));

    /**
     * The conversation id from the create reply. It is written by the callback and compared later
     * against the cancel and reschedule requests.
     */
    private String conversation;
    /**
     * Set once the history record has been accepted, so bookCallback can wait for it.
     */
    private boolean recorded;

    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
    }

    /**
     * Books a callback at this time on the portal and records it in history, as the time-slot
     * screen does.
     */
    private void bookCallback(Instant when) {
        // Email and token are saved encrypted and are sent in plain form.
        String email = Utils.decrypt(prefs().getString("email", ""));
        String token = Utils.decrypt(prefs().getString("token", ""));
        new RestClient("https://www.callback-portal.example/api/genesys/createACallBack").getApiService()
                .createACallback(email, ANNA_PHONE, token, ISO.format(when), "queue-callback-en", "script-callback-en",
                        new Callback<CreateCallbackResponse>() {
                            @Override
                            public void success(CreateCallbackResponse r, Response response) {
                                conversation = r.getPayload().getConversation().getId();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                throw error;
                            }
                        });
        // The history record needs the conversation id, so the create reply must arrive first.
        idleUntil(() -> conversation != null);
        // The record carries status "1" and type "callback", with the booked time and the current
        // time both in ISO form.
        new RestClient().getApiService().addHistoryOneContact("AddHistoryOneContact", token, conversation, "1",
                App._instance.company, "EN", ANNA_PHONE, email, "callback", "Callback from the IT Service Desk",
                ANNA_PHONE, "", ISO.format(when), "Berlin", Utils.getCurrentTimeWithFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                new Callback<Response>() {
                    @Override
                    public void success(Response r, Response response) {
                        recorded = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        throw error;
                    }
                });
        idleUntil(() -> recorded);
    }

    /** Opens the newest history entry from the history list. */
    private static HistoryDetailActivity openNewest() {
        // ANNA's two existing entries plus the booked one make three. The test waits for all of
        // them before it taps the first row.
        HistoryActivity list = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(App._instance, HistoryActivity.class)).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        idleUntil(() -> listView.getAdapter().getCount() == 3);
        listView.performItemClick(null, 0, 0);
        // The detail screen is built from exactly the intent that the list started.
        return Robolectric.buildActivity(HistoryDetailActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Formats HH:mm in the JVM's default time zone, which is the form the time assertion expects
     * the screen to show.
     */
    private static String localTime(Instant t) {
        return DateTimeFormatter.ofPattern("HH:mm").withZone(TimeZone.getDefault().toZoneId()).format(t);
    }

    @Test
    public void aFutureCallbackShowsItsWindowAndIsCancelledOnThePortalAndInHistory() {
        // Two days ahead and truncated to the hour, so the time is in the future and falls on a
        // whole hour. For example, 10:00 is expected to show as "10:00 - 10:15" in local time.
        Instant when = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
        bookCallback(when);
        HistoryDetailActivity activity = openNewest();
        TextView time = activity.findViewById(R.id.tv_time_info);
        assertEquals(localTime(when) + " - " + localTime(when.plus(15, ChronoUnit.MINUTES)), time.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_buttons).getVisibility());

        activity.findViewById(R.id.btn_history_cancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // On this dialog the confirming "Yes" is the negative button.
        assertEquals("Yes", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The screen finishes once the cancel is done, so the requests are checked only after
        // that.
        idleUntil(activity::isFinishing);

        // The portal cancel identifies the callback by the conversation id from the booking.
        assertEquals(conversation, ContactCenterServer.requests("cancelACallback").get(0).field("genesysRequestId"));
        Request update = ContactCenterServer.requests("UpdateHistoryOneContact").get(0);
        assertEquals("CANCELLED", update.field("status"));
        // The history update marks entry "3", the booked callback, as CANCELLED.
        assertEquals("3", update.field("historyID"));
    }

    @Test
    public void rescheduleOpensTheCallbackRequestWithTheEntry() {
        bookCallback(Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS));
        HistoryDetailActivity activity = openNewest();
        activity.findViewById(R.id.btn_history_edit).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestCallActivity.class.getName(), next.getComponent().getClassName());
        // The reschedule screen receives the same entry, identified by its conversation id.
        assertEquals(conversation, ((History) next.getSerializableExtra("history")).getGenesysRequestID());
    }

    @Test
    public void aCallbackWhoseTimeHasPassedOffersNoCancelOrReschedule() {
        // One hour back and then truncated to the hour puts the time at least an hour in the past,
        // so the screen offers no actions.
        bookCallback(Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.HOURS));
        HistoryDetailActivity activity = openNewest();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_buttons).getVisibility());
    }
}
