/*
 * Drives the login screen through each of its paths. Password users are sent to PasswordActivity,
 * and SSO users go through a web page whose result comes back to the screen. The tests also cover
 * form checks, a saved token checked at start-up, and biometric login. The backend records each
 * request, so tests assert which calls were made and with what fields, or that none were made. For
 * SSO, a real token is obtained by posting to the backend's SSO page and is then fed back as the
 * activity result.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.pinning.KeyPinStore;
import net.drarimex.northrop.ui.LoadingDialog;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.ContactCenterServer;
import stubs.backend.ContactCenterServer.Request;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * E-mail of the account used in the SSO tests.
     */
    private static final String CHITRA = "chitra.rao@example.com";

    @Before
    public void setUp() {
        // Nothing is signed in here, because each test sets up the login state it needs.
        startBackend();
    }

    private static LoginActivity start() {
        // Started without an explicit intent, as a launch would start it.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the e-mail, picks the country and types the national number, then taps the button. */
    private static void submit(LoginActivity login, String email, String country, String number) {
        ((EditText) login.findViewById(R.id.email_et)).setText(email);
        ((CountryCodePicker) login.findViewById(R.id.ccp)).setCountryForNameCode(country);
        ((EditText) login.findViewById(R.id.phone_et)).setText(number);
        // The country and the national number are entered separately. For example, "IN" with
        // "9812345678" reaches the backend as "+919812345678", as the SSO test checks.
        login.findViewById(R.id.btn_login).performClick();
    }

    private static Intent nextScreen(LoginActivity login) {
        ShadowActivity shadow = shadowOf(login);
        Intent[] next = new Intent[1];
        // Waits for the first activity the screen starts, whatever its kind.
        idleUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** What a saved login leaves: the fields the login callbacks write, encrypted. */
    private static void saveLogin(String key, String token) {
        // The key suffix selects which saved login is written: "" for the ordinary one, "_copy"
        // for the one used by biometric login. The phone number has no suffix in either case.
        prefs().edit().putString("email" + key, Utils.encrypt(ANNA))
                .putString("phoneNumber", Utils.encrypt(ANNA_PHONE))
                .putString("token" + key, Utils.encrypt(token)).commit();
    }

    /** Signs in on the stand-in's SSO page as the browser would; returns the token2 cookie it sets. */
    private static String ssoPageToken(String email, String password) throws Exception {
        // The post is what the browser would send. Redirects are turned off so that the Set-Cookie
        // headers of the first response can still be read.
        HttpsURLConnection c = (HttpsURLConnection) new URL(
                "https://api.contactcenter.example/sso/SAMLAuthRequest.aspx").openConnection();
        // The connection uses the app's pinned SSLContext from KeyPinStore, the same one the app
        // uses.
        c.setSSLSocketFactory(KeyPinStore.getInstance(App._instance).getContext().getSocketFactory());
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("ssoCode=EXAMPLE-SSO&email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Header index 0 is the status line, whose key is null, so the scan starts at 1 and stops
        // at the first missing key.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if (c.getHeaderField(i).startsWith("token2=")) {
                // Cuts off "token2=", which is seven characters, and everything from the first
                // ';'. For example, "token2=abc; Path=/" gives "abc".
                return c.getHeaderField(i).substring(7, c.getHeaderField(i).indexOf(';'));
            }
        }
        // Without the cookie, the SSO sign-in is treated as failed.
        throw new AssertionError("no token2 cookie");
    }

    /** Submits the SSO user's form and waits for the SSO page the login screen starts for its result. */
    private static Intent ssoPage(LoginActivity login) {
        // The SSO account is submitted with an Indian number.
        submit(login, CHITRA, "IN", "9812345678");
        ShadowActivity shadow = shadowOf(login);
        // peek leaves the intent in place while waiting for the for-result start. The get call
        // then takes the same intent.
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivity();
    }

    /**
     * Builds the result intent the way the SSO page returns its e-mail and token.
     */
    private static Intent ssoResult(String email, String token) {
        return new Intent().putExtra(WebViewActivity.EXTRA_EMAIL, email).putExtra(WebViewActivity.EXTRA_TOKEN, token);
    }

    @Test
    public void passwordUserIsSentToThePasswordScreen() {
        LoginActivity login = start();
        submit(login, ANNA, "DE", "15112345678");

        Intent next = nextScreen(login);
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        // The password screen receives the typed e-mail and the full number. "DE" with
        // "15112345678" becomes ANNA_PHONE.
        assertEquals(ANNA, next.getStringExtra("email"));
        assertEquals(ANNA_PHONE, next.getStringExtra("phone"));
        // The login screen closes itself once it has moved on.
        assertTrue(login.isFinishing());
    }

    @Test
    public void ssoUserSignsInThroughTheSsoPage() throws Exception {
        LoginActivity login = start();
        Intent page = ssoPage(login);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("link").startsWith(
                "https://api.contactcenter.example//sso/SAMLAuthRequestInit.aspx?ssoCode=EXAMPLE-SSO"
                        + "&remoteEndPointUrl=https://api.contactcenter.example/sso/SAMLAuthRequest.aspx"));
        assertTrue(page.getBooleanExtra("sso", false));
        // Exactly one SSO code check comes before the page is opened.
        assertEquals(1, ContactCenterServer.requests("CheckSSOCode").size());

        String token = ssoPageToken(CHITRA, "chitra-sso-3");
        // This delivers the page's result to the screen with WebViewActivity's result code.
        shadowOf(login).receiveResult(page, WebViewActivity.RESULT_CODE, ssoResult(CHITRA, token));

        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        // After the SSO result, the screen saves the phone with the new token, then checks the
        // login with the same token, and finally marks the login as SSO in prefs.
        Request phone = ContactCenterServer.requests("UpdateUserPhone").get(0);
        assertEquals("+919812345678", phone.field("phone"));
        assertEquals(token, phone.field("token"));
        Request check = ContactCenterServer.requests("CheckLogin").get(0);
        assertEquals(CHITRA, check.field("param1"));
        assertEquals(token, check.field("token"));
        assertTrue(prefs().getBoolean("loginsso", false));
    }

    @Test
    public void ssoResultWithARejectedTokenStopsBeforeTheLogin() {
        LoginActivity login = start();
        // An unknown token gets an error toast. No login check is sent and no screen is started.
        shadowOf(login).receiveResult(ssoPage(login), WebViewActivity.RESULT_CODE, ssoResult(CHITRA, "no-such-token"));
        idleUntil(() -> "An error occurred please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ContactCenterServer.requests("CheckLogin").isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void ssoResultWhenThePhoneUpdateFailsShowsAnErrorAndDropsTheProgress() {
        LoginActivity login = start();
        Intent page = ssoPage(login);
        // With the backend stopped, the phone update fails. The test then waits for an alert to
        // appear while no LoadingDialog is still showing.
        ContactCenterServer.stop();
        shadowOf(login).receiveResult(page, WebViewActivity.RESULT_CODE, ssoResult(CHITRA, "any-token"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void formIsCheckedBeforeAnyRequest() {
        LoginActivity login = start();
        // The checks run in this order: empty e-mail, then a malformed e-mail, then a phone number
        // that is too short.
        submit(login, "", "DE", "15112345678");
        assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
        submit(login, "anna.berg@", "DE", "15112345678");
        assertEquals("Wrong email or phone number", ShadowToast.getTextOfLatestToast());
        submit(login, ANNA, "DE", "1");
        assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());
        // None of the invalid forms reaches the backend.
        assertTrue(ContactCenterServer.requests().isEmpty());
    }

    @Test
    public void unknownEmailAndPhoneShowTheWrongCredentialsMessage() {
        LoginActivity login = start();
        // The e-mail is known, but the US number is not ANNA's, so no account matches.
        submit(login, ANNA, "US", "2125550142");

        String message = login.getString(R.string.login_wrong_credentials);
        idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedTokenLogsInAtStart() {
        // A valid token from the backend, saved as if from an earlier login, lets the screen sign
        // in without the form.
        String token = ContactCenterServer.login(ANNA, ANNA_PASSWORD);
        saveLogin("", token);

        LoginActivity login = start();

        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        Request check = ContactCenterServer.requests("CheckLogin").get(0);
        assertEquals(token, check.field("token"));
        assertEquals(ANNA, check.field("param1"));
    }

    @Test
    public void rejectedStoredTokenIsClearedAndTheFormStays() {
        saveLogin("", "expired-token");

        LoginActivity login = start();

        // A rejected token is removed from prefs, and the only request made is the login check.
        idleUntil(() -> !ContactCenterServer.requests("CheckLogin").isEmpty() && !prefs().contains("token"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(1, ContactCenterServer.requests().size());
    }

    @Test
    public void storedTokenAnsweredWithAnEmptyTableIsClearedAndTheFormStays() {
        saveLogin("", ContactCenterServer.login(ANNA, ANNA_PASSWORD));
        App._instance.company = "Unknown Company"; // the stand-in answers it an empty table

        LoginActivity login = start();

        idleUntil(() -> !ContactCenterServer.requests("CheckLogin").isEmpty() && !prefs().contains("token"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Sets up biometric login: the keyguard's secure flag, the biometric permission and the
     * "fingerprint" switch in prefs.
     */
    private static void biometricSetUp(boolean secureLock) {
        Application app = App._instance;
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLock);
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        prefs().edit().putBoolean("fingerprint", true).commit();
    }

    @Test
    public void biometricSwitchOnAsksThePromptThenLogsInWithTheSavedToken() {
        biometricSetUp(true);
        String token = ContactCenterServer.login(ANNA, ANNA_PASSWORD);
        // Biometric login reads the saved login stored under the "_copy" keys.
        saveLogin("_copy", token);

        LoginActivity login = start();

        // The prompt appears before any request is made.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(ContactCenterServer.requests().isEmpty());

        // Only after a successful authentication is the saved token checked with the backend.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        Request check = ContactCenterServer.requests("CheckLogin").get(0);
        assertEquals(token, check.field("token"));
        assertEquals(ANNA, check.field("param1"));
    }

    @Test
    public void biometricLoginWithoutSecureLockShowsLockDisabled() {
        biometricSetUp(false);
        saveLogin("_copy", ContactCenterServer.login(ANNA, ANNA_PASSWORD));

        LoginActivity login = start();

        // Without a secure lock screen, a message is shown instead of the prompt, and nothing is
        // sent.
        assertEquals(login.getString(R.string.lock_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(ContactCenterServer.requests().isEmpty());
    }
}
