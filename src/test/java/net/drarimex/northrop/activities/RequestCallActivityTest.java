/*
 * Checks RequestCallActivity, where a user picks a day and a time window for a callback. It covers
 * the defaults for a new request and for one opened from history, the validation messages, and the
 * hand-off to SelectTimeslotActivity with the service's free slots. Tests start the activity with
 * start and set the picker fields by reflection through setWindow or set. They then call okClicked
 * directly and wait for the asynchronous availability requests with idleUntil. Times are built in
 * UTC and converted to the system zone: slots travel as UTC text in SLOT format, while the screen
 * shows the local day and time.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.ui.NoDefaultSpinner;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.ContactCenterServer;

@RunWith(RobolectricTestRunner.class)
public class RequestCallActivityTest {

    /**
     * Formats an instant as UTC text with milliseconds and a literal Z, so 10:00 UTC on a day
     * gives that day followed by T10:00:00.000Z. It is used for both the expected slot lists and
     * the start field of availability requests.
     */
    static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
    }

    @Test
    public void newRequestShowsTheSubjectTodayAndTheRoundedWindow() {
        // The clock is read before and after start because the minute can change while the
        // activity is built. The shown window must match the one computed from either reading.
        Calendar before = Calendar.getInstance();
        RequestCallActivity a = start(new Intent().putExtra("serviceType", "CALLBACK"));
        Calendar after = Calendar.getInstance();
        NoDefaultSpinner subject = a.findViewById(R.id.subject);
        // CALLBACK must preselect the callback subject, and the date field must show today as
        // dd-MMM-yyyy.
        assertEquals("Callback from the IT Service Desk", subject.getSelectedItem());
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(after.getTime()), text(a, R.id.request_date));
        String shown = text(a, R.id.request_time_from) + "-" + text(a, R.id.request_time_to);
        assertTrue(shown, shown.equals(window(before)) || shown.equals(window(after)));
    }

    @Test
    public void fromHistoryShowsTheEntrysDayAndRoundedWindowWithoutSubjectAndNumber() {
        // A History entry for tomorrow at 10:20 local time is built with its time written as UTC
        // text. The screen must hide subject and number and show 10:30-11:30: the start rounded up
        // to the half hour, and the end one hour later.
        LocalDateTime requested = LocalDate.now().plusDays(1).atTime(10, 20);
        History entry = new Gson().fromJson("{\"id\":\"2\",\"actionType\":\"callback\",\"subject\":\"Callback from the IT Service Desk\","
                + "\"target\":\"" + ANNA_PHONE + "\",\"requestDateTime\":\"" + requested.atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\"}", History.class);
        RequestCallActivity a = start(new Intent().putExtra("history", entry));
        assertEquals(View.GONE, a.findViewById(R.id.frameSubject).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutNumber).getVisibility());
        assertEquals(requested.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")), text(a, R.id.request_date));
        assertEquals("10:30-11:30", text(a, R.id.request_time_from) + "-" + text(a, R.id.request_time_to));
    }

    @Test
    public void aPastStartAnEqualEndAndAnInvalidOtherNumberEachShowTheirMessage() throws Exception {
        RequestCallActivity a = start(new Intent().putExtra("serviceType", "CALLBACK"));
        // Three checks run on one activity in order: a window starting yesterday, a window whose
        // end equals its start, and the other-number option with a two-digit number. Each
        // okClicked call must show its own toast.
        LocalDateTime yesterday = LocalDate.now().minusDays(1).atTime(10, 0);
        setWindow(a, yesterday, yesterday.plusHours(1));
        a.okClicked(null);
        assertEquals("The selected time cannot be in the past", ShadowToast.getTextOfLatestToast());

        LocalDateTime tomorrow = LocalDate.now().plusDays(1).atTime(10, 0);
        setWindow(a, tomorrow, tomorrow);
        a.okClicked(null);
        assertEquals("The start time must be before the end time", ShadowToast.getTextOfLatestToast());

        // Choosing the other-number radio makes the otherNumber field the one checked, and "12" is
        // not accepted as a phone number.
        a.findViewById(R.id.radioOtherButton).performClick();
        ((EditText) a.findViewById(R.id.otherNumber)).setText("12");
        setWindow(a, tomorrow, tomorrow.plusHours(1));
        a.okClicked(null);
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        // None of the three attempts may have reached the service, so no availability request is
        // recorded.
        assertTrue(ContactCenterServer.requests("availability").isEmpty());
    }

    @Test
    public void noSubjectShowsItsMessage() {
        // A language without a callback service leaves the subject list empty.
        prefs().edit().putString("lang", Utils.encrypt("FR")).commit();
        RequestCallActivity a = start(new Intent().putExtra("serviceType", "CALLBACK"));
        // okClicked runs with the subject list left empty by the FR language, and the subject
        // message must be the one shown.
        a.okClicked(null);
        assertEquals("Please select a subject", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validRequestOpensTheServicesSlotsAndDoneBringsBackAFreshMainScreen() throws Exception {
        // from is tomorrow at 10:00 UTC and local is the same instant in the system zone, so the
        // test holds in any time zone.
        Instant from = LocalDate.now(ZoneOffset.UTC).plusDays(1).atTime(10, 0).toInstant(ZoneOffset.UTC);
        LocalDateTime local = LocalDateTime.ofInstant(from, ZoneId.systemDefault());
        RequestCallActivity a = start(new Intent().putExtra("serviceType", "CALLBACK"));
        // The day is chosen through the real DatePickerDialog, whose month is 0-based, hence
        // getMonthValue() - 1.
        a.findViewById(R.id.request_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(local.getYear(), local.getMonthValue() - 1, local.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(Date.from(from)), text(a, R.id.request_date));
        set(a, "hourFrom", local.getHour());
        set(a, "minFrom", local.getMinute());
        set(a, "hourTo", local.plusHours(1).getHour());
        set(a, "minTo", local.getMinute());
        // The window is one hour long, starting at local's time, with the hours and minutes set by
        // reflection. okClicked then asks the service for availability.
        a.okClicked(null);

        Intent next = nextStarted(a);
        assertEquals(SelectTimeslotActivity.class.getName(), next.getComponent().getClassName());
        // A one-hour window at 15-minute slots gives four starts at from plus 0, 900, 1800 and
        // 2700 seconds, that is 10:00, 10:15, 10:30 and 10:45 UTC. The display array must have one
        // entry per slot.
        List<String> slots = Arrays.asList(SLOT.format(from), SLOT.format(from.plusSeconds(900)),
                SLOT.format(from.plusSeconds(1800)), SLOT.format(from.plusSeconds(2700)));
        assertEquals(slots, next.getStringArrayListExtra("dates"));
        assertEquals(4, next.getStringArrayExtra("array").length);
        assertEquals(SLOT.format(from), ContactCenterServer.requests("availability").get(0).field("start"));

        // Returning done=true for request code 100 must start MainActivity with NEW_TASK and
        // CLEAR_TASK and finish this activity.
        shadowOf(a).receiveResult(next, 100, new Intent().putExtra("done", true));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withNoFreeSlotInTheWindowTheFirstSlotOfTheNextDaysIsNamed() throws Exception {
        // The service closes at 22:00 UTC and opens again at 06:00 UTC.
        Instant from = LocalDate.now(ZoneOffset.UTC).plusDays(1).atTime(22, 0).toInstant(ZoneOffset.UTC);
        // The window from 22:00 to 23:00 UTC falls after closing time, so no slot screen may open
        // and the toast names the next opening.
        RequestCallActivity a = start(new Intent().putExtra("serviceType", "CALLBACK"));
        setWindow(a, LocalDateTime.ofInstant(from, ZoneId.systemDefault()),
                LocalDateTime.ofInstant(from.plusSeconds(3600), ZoneId.systemDefault()));
        a.okClicked(null);
        // 22:00 UTC plus 8 * 3600 seconds is 06:00 UTC the next day, formatted in local time as
        // the toast shows it.
        String first = new SimpleDateFormat("dd MMM HH:mm").format(Date.from(from.plusSeconds(8 * 3600)));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, there are currently no available time slots, the first available slot is " + first,
                ShadowToast.getTextOfLatestToast());
        // The second availability request must start at the end of the asked window, from plus one
        // hour, 23:00 UTC.
        assertEquals(SLOT.format(from.plusSeconds(3600)), ContactCenterServer.requests("availability").get(1).field("start"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void slotsOverTwoDaysAreListedInTheOrderOfTheirTimes() throws Exception {
        // Sunday evening to Monday morning: "Sun" sorts after "Mon" as text.
        Instant from = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.SUNDAY)).atTime(21, 0)
                .toInstant(ZoneOffset.UTC);
        // A ten-hour window from Sunday 21:00 UTC runs into Monday 07:00 UTC. The first date and
        // first display entry must both be Sunday's 21:00 slot, which shows slots are ordered by
        // time and not by their text. The display entry ends with the slot's local start and end,
        // 15 minutes apart, after an asterisk.
        RequestCallActivity a = start(new Intent().putExtra("serviceType", "CALLBACK"));
        setWindow(a, LocalDateTime.ofInstant(from, ZoneId.systemDefault()),
                LocalDateTime.ofInstant(from.plusSeconds(10 * 3600), ZoneId.systemDefault()));
        a.okClicked(null);
        Intent next = nextStarted(a);
        assertEquals(SLOT.format(from), next.getStringArrayListExtra("dates").get(0));
        assertTrue(next.getStringArrayExtra("array")[0].endsWith("*" + new SimpleDateFormat("HH:mm").format(Date.from(from))
                + " - " + new SimpleDateFormat("HH:mm").format(Date.from(from.plusSeconds(900)))));
    }

    /**
     * setClass keeps the extras the test put on the intent while pointing it at
     * RequestCallActivity.
     */
    private static RequestCallActivity start(Intent extras) {
        return Robolectric.buildActivity(RequestCallActivity.class,
                extras.setClass(App._instance, RequestCallActivity.class)).setup().get();
    }

    /**
     * Polls until the activity starts something, since it does so only after an asynchronous
     * answer. The one-element array lets the lambda hand back the intent it read.
     */
    private static Intent nextStarted(RequestCallActivity a) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(RequestCallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The start hour rounded up to the half hour; the end from now plus 1h30 with the start's minutes. */
    private static String window(Calendar now) {
        // Worked examples: at 14:10 it gives 14:30-15:30 (end from 15:40 with minutes 30), at
        // 14:45 it gives 15:00-16:00 (end from 16:15 with minutes 00), and at 14:00 it gives
        // 14:00-15:00.
        int m = now.get(Calendar.MINUTE);
        int min = m > 0 && m <= 30 ? 30 : 0;
        Calendar end = (Calendar) now.clone();
        end.add(Calendar.MINUTE, 90);
        return String.format("%02d:%02d-%02d:%02d", now.get(Calendar.HOUR_OF_DAY) + (m > 30 ? 1 : 0), min,
                end.get(Calendar.HOUR_OF_DAY), min);
    }

    /** Sets the day and times as the date and time pickers leave them for okClicked. */
    private static void setWindow(RequestCallActivity a, LocalDateTime from, LocalDateTime to) throws Exception {
        set(a, "yearOn", from.getYear());
        set(a, "monthOn", from.getMonthValue() - 1);
        set(a, "dayOn", from.getDayOfMonth());
        set(a, "hourFrom", from.getHour());
        set(a, "minFrom", from.getMinute());
        set(a, "hourTo", to.getHour());
        set(a, "minTo", to.getMinute());
    }

    /**
     * getDeclaredField searches only the object's own class, so the field must be declared on
     * RequestCallActivity itself. A renamed field fails with NoSuchFieldException, and a field
     * that is not an int fails in setInt.
     */
    private static void set(Object target, String name, int value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
    }
}
