/*
 * Checks SelectLangLocActivity, where a user without a location picks a location and a language.
 * It covers the lists the screen loads, what OK saves and sends, the fallback to English when no
 * language is listed, and the error shown when loading fails. setUp signs in as the BEN user,
 * confirms the sign-in leads here, builds the activity from that intent and waits until the
 * language list has items. Selections take effect through the main looper and network results
 * arrive asynchronously, so tests idle or use idleUntil before asserting.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import java.time.Duration;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.ui.LoadingDialog;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.ContactCenterServer;

@RunWith(RobolectricTestRunner.class)
public class SelectLangLocActivityTest {

    /**
     * Set in setUp for each test.
     */
    private SelectLangLocActivity activity;
    private Spinner location, language;

    @Before
    public void setUp() {
        startBackend();
        Intent next = signIn(BEN, BEN_PHONE, BEN_PASSWORD);
        assertEquals(SelectLangLocActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(SelectLangLocActivity.class, next).setup().get();
        location = activity.findViewById(R.id.locationSpinner);
        language = activity.findViewById(R.id.langSpinner);
        // The language list is filled after an asynchronous request, so tests begin only once its
        // adapter has items.
        idleUntil(() -> language.getAdapter() != null && language.getAdapter().getCount() > 0);
    }

    /** Picks an item as a user does: the spinner reports it on its next layout. */
    private static void pick(Spinner spinner, int position) {
        // idleFor moves the looper clock on by 100 ms and runs what became due, which includes the
        // selection callback the spinner posted.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void okSavesTheChoiceLoadsTheTextsAndOpensTheMainScreen() {
        // Berlin is preselected among three locations and offers two languages, and index 1 is
        // German (DE).
        assertEquals(3, location.getAdapter().getCount());
        assertEquals("Berlin", location.getSelectedItem());
        assertEquals(2, language.getAdapter().getCount());
        pick(language, 1);
        assertEquals("German (DE)", language.getSelectedItem());

        // OK must save DE and Berlin, encrypted, in preferences and send them in
        // UpdateUserSettings. It then loads translations for lowercase de, which turns the Contact
        // label into Kontakt, opens MainActivity and finishes this screen.
        activity.findViewById(R.id.btn_lang_loc_ok).performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        assertEquals("DE", Utils.decrypt(prefs().getString("lang", "")));
        assertEquals("Berlin", Utils.decrypt(prefs().getString("location", "")));
        ContactCenterServer.Request update = ContactCenterServer.requests("UpdateUserSettings").get(0);
        assertEquals("DE", update.field("lang"));
        assertEquals("Berlin", update.field("location"));
        List<ContactCenterServer.Request> translations = ContactCenterServer.requests("GetTranslations");
        assertEquals("de", translations.get(translations.size() - 1).field("lang"));
        assertEquals("Kontakt", prefs().getString("Contact", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherLocationListsItsLanguagesAndIsSaved() {
        // Index 1 is New York, whose list holds a single language. Saving it must store New York
        // with EN.
        pick(location, 1);
        idleUntil(() -> language.getAdapter().getCount() == 1);
        activity.findViewById(R.id.btn_lang_loc_ok).performClick();
        idleUntil(() -> shadowOf(activity).getNextStartedActivity() != null);

        assertEquals("New York", Utils.decrypt(prefs().getString("location", "")));
        assertEquals("EN", Utils.decrypt(prefs().getString("lang", "")));
    }

    @Test
    public void okWithAnEmptyLanguageListGoesOnInEnglish() {
        App._instance.company = "Unknown Company"; // the stand-in knows no locations or languages for it
        // Built without the sign-in intent, after the company was changed, so the location and
        // language lists come back empty.
        SelectLangLocActivity screen = Robolectric.buildActivity(SelectLangLocActivity.class).setup().get();
        Spinner languages = screen.findViewById(R.id.langSpinner);
        idleUntil(() -> languages.getAdapter() != null);
        assertEquals(0, languages.getAdapter().getCount());

        // With no language to pick, OK still goes on: the toast names the company and the
        // GetTranslations request at index 1 asks for EN. Index 1 is used because an earlier
        // GetTranslations request was already recorded before this screen.
        screen.findViewById(R.id.btn_lang_loc_ok).performClick();
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Unknown Company"));
        assertEquals("EN", ContactCenterServer.requests("GetTranslations").get(1).field("lang"));
    }

    @Test
    public void failedRequestsAtOpenShowAnErrorAndDropTheProgress() throws Exception {
        // The service times fail.
        ContactCenterServer.stop();
        Robolectric.buildActivity(SelectLangLocActivity.class).setup();
        // Waits until an alert is shown and no LoadingDialog is still showing, so the error path
        // must also dismiss the progress.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));

        // The service times come, the languages that follow fail.
        ContactCenterServer.start();
        // The current alert is kept so the later wait accepts only a new one.
        Object first = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(SelectLangLocActivity.class).setup();
        // Sleeps on the test thread until three GetServiceTimes requests have been recorded in
        // all. It then allows 500 ms before stopping the server, so the requests that follow the
        // service times fail.
        while (ContactCenterServer.requests("GetServiceTimes").size() < 3) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        ContactCenterServer.stop();
        // A new alert, different from first, and no showing LoadingDialog show that this second
        // failure is reported and the progress dropped as well.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }
}
