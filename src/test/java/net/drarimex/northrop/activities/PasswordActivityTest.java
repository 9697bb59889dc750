/*
 * Checks PasswordActivity, the password step of sign-in. It covers where a correct password leads,
 * the messages for wrong passwords and for an empty login answer, requesting a new code, and which
 * language is loaded after login. start builds the activity with the email and phone extras it
 * reads. Each test waits with idleUntil for the backend requests and toasts, which arrive
 * asynchronously. A correct login for a user with a location ends on MainActivity, and one for a
 * user without a location ends on SelectLangLocActivity.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import stubs.backend.ContactCenterServer;
import stubs.backend.ContactCenterServer.Request;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @Before
    public void setUp() {
        startBackend();
    }

    /**
     * The activity is built through setup(), so its views are laid out and clickable when
     * returned.
     */
    private static PasswordActivity start(String email, String phone) {
        Intent intent = new Intent(App._instance, PasswordActivity.class)
                .putExtra("email", email).putExtra("phone", phone);
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    @Test
    public void passwordLoginRunsTheChainToTheMainScreen() {
        // signIn drives the whole login chain and returns the intent of the last screen it opened.
        Intent next = signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userWithoutLocationChoosesLanguageAndLocationFirst() {
        Intent next = signIn(BEN, BEN_PHONE, BEN_PASSWORD);
        assertEquals(SelectLangLocActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordThreeTimesThenUnauthorized() {
        PasswordActivity activity = start(ANNA, ANNA_PHONE);
        EditText field = activity.findViewById(R.id.password);
        // Four wrong attempts are made in a row on the same screen, and no next screen may be
        // started by any of them.
        for (int attempt = 1; attempt <= 4; attempt++) {
            field.setText("wrong-pass");
            activity.findViewById(R.id.btn_password_submit).performClick();
            // sent copies attempt into an effectively final local for the lambda. Each wait lasts
            // until this attempt's CheckLogin request is recorded and the field has been emptied.
            int sent = attempt;
            idleUntil(() -> ContactCenterServer.requests("CheckLogin").size() == sent && field.getText().length() == 0);
            // Attempts 1 to 3 must show login_wrong_password and attempt 4 login_unauthorized.
            int message = attempt <= 3 ? R.string.login_wrong_password : R.string.login_unauthorized;
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestANewCodeValidatesEmailAndPhoneAgain() {
        PasswordActivity activity = start(ANNA, ANNA_PHONE);
        // Requesting a new code must send ValidatePhoneEmail again, with the email as param1 and
        // the phone as param2, and confirm this with a toast.
        activity.findViewById(R.id.tv_request_new_code).performClick();

        idleUntil(() -> "An activation code has been sent to your email address".equals(ShadowToast.getTextOfLatestToast()));
        Request request = ContactCenterServer.requests("ValidatePhoneEmail").get(0);
        assertEquals(ANNA, request.field("param1"));
        assertEquals(ANNA_PHONE, request.field("param2"));
    }

    @Test
    public void anEmptyLoginTableShowsTheWrongPasswordMessage() {
        App._instance.company = "Unknown Company"; // the stand-in answers it an empty table
        // Even with the right password, an empty login answer must give the wrong-password message
        // and open no screen.
        PasswordActivity activity = start(ANNA, ANNA_PHONE);
        ((EditText) activity.findViewById(R.id.password)).setText(ANNA_PASSWORD);
        activity.findViewById(R.id.btn_password_submit).performClick();

        String message = activity.getString(R.string.login_wrong_password);
        idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theUsersLanguageIsKeptWhenEnglishFollowsItInTheList() {
        // Anna moves to Zurich, whose languages are German, then English, and picks German.
        boolean[] saved = new boolean[1];
        // The user's settings are changed through the API first, so the login below sees DE with
        // Zurich. The failure callback rethrows the error so it is not silently ignored.
        new RestClient().getApiService().updateUserSettings("UpdateUserSettings",
                ContactCenterServer.login(ANNA, ANNA_PASSWORD), "DE", "Zurich", "1", App._instance.company,
                new Callback<Response>() {
                    @Override
                    public void success(Response r, Response response) {
                        saved[0] = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        throw error;
                    }
                });
        // saved is set only in the success callback, so the login does not start before the update
        // is stored.
        idleUntil(() -> saved[0]);

        PasswordActivity activity = start(ANNA, ANNA_PHONE);
        ((EditText) activity.findViewById(R.id.password)).setText(ANNA_PASSWORD);
        activity.findViewById(R.id.btn_password_submit).performClick();

        // The first GetTranslations request must ask for lowercase de, and the stored lang
        // preference must stay DE. The user's own language wins even though English follows it in
        // Zurich's list.
        idleUntil(() -> !ContactCenterServer.requests("GetTranslations").isEmpty());
        assertEquals("de", ContactCenterServer.requests("GetTranslations").get(0).field("lang"));
        assertEquals("DE", Utils.decrypt(prefs().getString("lang", "")));
    }
}
