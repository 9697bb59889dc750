/*
 * Tests the general web page screen by calling its WebViewClient directly rather than loading real
 * pages. start opens the screen with a link extra, and page and client return its web view and the
 * client the shadow recorded. The cases cover the language added to links that have a query, the
 * SSO page whose cookies come back as the activity result, PDF links sent to a chooser, the HTTP
 * login dialog both answered and cancelled, and back leaving the screen when HTML content was
 * given.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PORTAL = "https://www.helpdesk-portal.example/report";

    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
    }

    @Test
    public void aLinkWithAQueryGetsTheLanguage() {
        // Only a link that already has a query gets &lang=EN, and a plain link loads unchanged.
        assertEquals(PORTAL + "?id=7&lang=EN", shadowOf(page(start(PORTAL + "?id=7"))).getLastLoadedUrl());
        assertEquals(PORTAL, shadowOf(page(start(PORTAL))).getLastLoadedUrl());
    }

    @Test
    public void theSsoPagesCookiesComeBackAsTheResult() {
        String auth = "https://api.contactcenter.example/Auth.aspx";
        // The SSO start page opens first, and the cookies are then set on the Auth page whose URL
        // the client is handed next.
        WebViewActivity a = start("https://api.contactcenter.example/sso/SAMLAuthRequestInit.aspx?ssoCode=EXAMPLE-SSO");
        CookieManager.getInstance().setCookie(auth, "email=chitra.rao@example.com");
        // A padded token and a cookie whose name holds "email" must not change what is read.
        CookieManager.getInstance().setCookie(auth, "token2=dDBrM24=");
        CookieManager.getInstance().setCookie(auth, "lastemail=ben.carter@example.com");
        // Handing the Auth URL to shouldOverrideUrlLoading makes the screen read the cookies, set
        // its result and finish.
        client(a).shouldOverrideUrlLoading(page(a), auth);

        assertTrue(a.isFinishing());
        assertEquals(WebViewActivity.RESULT_CODE, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The cookie named exactly email wins over lastemail, and the token keeps its trailing
        // '='.
        assertEquals("chitra.rao@example.com", result.getStringExtra(WebViewActivity.EXTRA_EMAIL));
        assertEquals("dDBrM24=", result.getStringExtra(WebViewActivity.EXTRA_TOKEN));
    }

    @Test
    public void aPdfLinkGoesToAChooser() {
        WebViewActivity a = start(PORTAL);
        // The extension is in upper case, so this also shows the PDF check ignores case.
        client(a).shouldOverrideUrlLoading(page(a), "https://www.helpdesk-portal.example/guide.PDF");

        // The view intent is wrapped in a chooser, so its type and URL are read from EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("https://www.helpdesk-portal.example/guide.PDF", view.getDataString());
    }

    @Test
    public void httpCredentialsAreAskedInTheDialog() {
        WebViewActivity a = start(PORTAL);
        String[] given = new String[2];
        // Only proceed is overridden, and it records the two values the dialog passes on.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        };
        client(a).onReceivedHttpAuthRequest(page(a), handler, "www.helpdesk-portal.example", "portal");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_auth_user)).setText("anna");
        ((EditText) dialog.findViewById(R.id.et_auth_password)).setText("secret");
        // The positive button passes the typed fields to proceed once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("anna", given[0]);
        assertEquals("secret", given[1]);
    }

    @Test
    public void backBeforeAnyPageHasLoadedLeavesTheScreen() {
        // The link holds HTML with raw set, and back pressed before any page has loaded must
        // finish the screen.
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, new Intent(App._instance, WebViewActivity.class)
                .putExtra("link", "<p>News</p>").putExtra("raw", "1")).setup().get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void dismissingTheHttpCredentialsDialogCancelsTheRequest() {
        WebViewActivity a = start(PORTAL);
        boolean[] cancelled = {false};
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        client(a).onReceivedHttpAuthRequest(page(a), handler, "www.helpdesk-portal.example", "portal");
        // Dismissing the dialog without a button must still call cancel on the handler, so the web
        // view gets an answer.
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    private static WebViewActivity start(String link) {
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent(App._instance, WebViewActivity.class).putExtra("link", link)).setup().get();
    }

    private static WebView page(WebViewActivity a) {
        return a.findViewById(R.id.genwebview);
    }

    private static WebViewClient client(WebViewActivity a) {
        // This is the client the activity set on its web view, as recorded by Robolectric's
        // shadow.
        return shadowOf(page(a)).getWebViewClient();
    }
}
