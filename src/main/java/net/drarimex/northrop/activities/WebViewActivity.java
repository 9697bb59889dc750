/*
 * Hosts a general web view opened from an intent with a link, which is a URL or, when the raw
 * extra is present, an HTML string. It also serves as a sign-in screen. MyBrowser watches each
 * navigation, and once an authentication page is reached with email and token2 cookies set, it
 * returns them to the caller as a result and finishes. Links to PDFs go to an external viewer,
 * HTTP auth challenges open a username and password dialog, and back walks the page history and
 * asks before leaving a chat page.
 */
package net.drarimex.northrop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.ui.customviews.CustomWebView;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

public class WebViewActivity extends BaseActivity {

    /**
     * Result code, plus the keys (also used as cookie names) under which the sign-in result is
     * returned.
     */
    public static final int RESULT_CODE = 1;
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_TOKEN = "token2";

    private boolean sso;
    private boolean toolbarActive;

    private String link;

    private CustomWebView genwebview;

    private Context context;
    private String urlExternal;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

        RestrictionsManager myRestrictionsMgr = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();

        Intent intent = getIntent();

        // Adds the stored language as an extra query parameter, but only when the link already has
        // a query string. Example: a link ending in ?id=5 gets &lang= and the decrypted language
        // appended; a link without ? is left unchanged.
        link = intent.getStringExtra("link");
        if (link.contains("?")) {
            link += "&lang=" + Utils.decrypt(prefs.getString("lang",""));
        }
        sso = intent.getBooleanExtra("sso", false);
        toolbarActive = intent.getBooleanExtra("toolbar", false);

        // Only the presence of the raw extra matters; its value is not read.
        boolean raw = intent.getStringExtra("raw") != null;

        // sso and toolbarActive are already set before super.onCreate, so setSystemBarColor sees
        // them if it is invoked during base setup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is shown and titled only when requested; otherwise its visibility stays as
        // the layout defines it.
        if (toolbarActive) {
            toolbar.setVisibility(View.VISIBLE);
            TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            String title = intent.getStringExtra("toolbar_title");
            toolbarTitle.setText(title);
        }

        genwebview = findViewById(R.id.genwebview);
        genwebview.setWebViewClient(new MyBrowser());
        genwebview.getSettings().setDomStorageEnabled(true);
        genwebview.getSettings().setDatabaseEnabled(true);
        genwebview.getSettings().setLoadsImagesAutomatically(true);
        genwebview.getSettings().setJavaScriptEnabled(true);
        genwebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        genwebview.getSettings().setLoadWithOverviewMode(true);

        // Dismissed by MyBrowser.onPageFinished.
        progress.show();

        // Raw content is rendered as UTF-8 HTML instead of being fetched.
        if (raw) {
            genwebview.loadData(link, "text/html; charset=utf-8", "UTF-8");
        } else {
            genwebview.loadUrl(link);
        }
    }

    @Override
    protected void setSystemBarColor() {
        if (sso) {
            Utils.setSystemBarMode(this, false);
        } else {
            super.setSystemBarColor();
        }
    }

    @Override
    public void onBackPressed() {

        // Exits are tried in order: page history first; then reloading link if urlExternal is a
        // different .mp4 URL; then a confirmation when the page URL contains the chat marker; and
        // only then the normal back.
        if (genwebview.canGoBack()) {
            genwebview.goBack();
        } else {
            if (urlExternal != null && !link.equals(urlExternal) && urlExternal.contains(".mp4")) {
                genwebview.loadUrl(link);
            } else {
                if (genwebview.getUrl() != null && genwebview.getUrl().contains("boldchat")) {
                    showAlert(Utils.getTranslation("Chat", prefs), Utils.getTranslation("Doyoureallywanttoclosethechatsession", prefs));
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //              Dialog Generic
    // ------------------------------------------------------------------
    private void showAlert(String title, String message) {

        // Yes is on the negative button and leaves the screen; No is on the positive button with
        // no action, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(Utils.getTranslation("Yes", prefs), (dialog, which) -> WebViewActivity.super.onBackPressed())
                .setPositiveButton(Utils.getTranslation("No", prefs), null)
                .show();
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("OverrideUrlLoading", "URL: " + url);
            // Any URL containing .pdf, in any letter case, is handed to a chooser of apps that
            // view PDFs and is not loaded here.
            if (url.toLowerCase().contains(".pdf")) {
                Log.e("OverrideUrlLoading", "isPdf");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                Intent openInChooser = Intent.createChooser(intent, "Open File");
                openInChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openInChooser);
            } else {
                // Reads the cookies the site set for this URL. The caller gets a result only when
                // both values are non-empty and the URL is an Auth.aspx page that is not the SAML
                // request page.
                String email = getCookie(url, EXTRA_EMAIL);
                String token2 = getCookie(url, EXTRA_TOKEN);
                Log.e("OverrideUrlLoading", EXTRA_EMAIL + " " + email);
                Log.e("OverrideUrlLoading", EXTRA_TOKEN + " " + (token2 != null ? "present" : "null"));
                if (email != null && token2 != null && !email.isEmpty() && !token2.isEmpty()) {
                    if (url.contains("/Auth.aspx") && !url.contains("/sso/SAMLAuthRequest.aspx")) {
                        Log.e("OverrideUrlLoading", "email and token valid");
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_EMAIL, email);
                        bundle.putString(EXTRA_TOKEN, token2);
                        intent.putExtras(bundle);
                        // The caller receives RESULT_CODE with email and token2 in the extras; the
                        // activity finishes, but the load below still runs in this call.
                        setResult(RESULT_CODE, intent);
                        finish();
                    } else {
                        Log.e("OverrideUrlLoading", "email and token not valid");
                    }
                } else {
                    Log.e("OverrideUrlLoading", "email and token not valid");
                }
                genwebview.loadUrl(url.replace("http://", "https://"));
            }
            return true;
        }

        /**
         * Parses the cookie string for siteName. Pairs are split on ; and trimmed, then each is
         * split on the first = only, so values that contain = stay whole. Example: "email=u;
         * token2=x=y" gives x=y for token2. Returns null when there are no cookies or no match; if
         * a name repeats, the last one wins.
         */
        public String getCookie(String siteName, String cookieName) {

            String cookieValue = null;

            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(siteName);
            if (cookies != null) {
                String[] pairs = cookies.split(";");
                for (String pair : pairs) {
                    String[] nameAndValue = pair.trim().split("=", 2);
                    if (nameAndValue.length == 2 && nameAndValue[0].equals(cookieName)) {
                        cookieValue = nameAndValue[1];
                    }
                }
            }
            return cookieValue;
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler httpAuthHandler, String host,
                                              String realm) {
            // Each HTTP auth challenge opens the credential dialog.
            alertDialog(httpAuthHandler);
        }

        /**
         * Alert Dialog - Shows a dialog asking the user to input an http username/password.
         */
        private void alertDialog(final HttpAuthHandler httpAuthHandler) {

            // Enter on the password field or OK sends the typed credentials; Cancel, back or a tap
            // outside cancels the challenge and closes the activity.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = li.inflate(R.layout.dialog_auth_request, null);

            final EditText username = customView.findViewById(R.id.et_auth_user);
            final EditText password = customView.findViewById(R.id.et_auth_password);

            password.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        httpAuthHandler.proceed(username.getText().toString(), password.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

            alert.setView(customView);
            alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> httpAuthHandler.proceed(username.getText().toString(), password.getText().toString()));
            alert.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                httpAuthHandler.cancel();
                finish();
            });

            alert.setCancelable(true);
            alert.setOnCancelListener(dialog -> {
                httpAuthHandler.cancel();
                finish();
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();

        }

        /**
         * Dismisses the progress dialog shown in onCreate; it runs each time a page finishes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.dismiss();
        }

    }
}
