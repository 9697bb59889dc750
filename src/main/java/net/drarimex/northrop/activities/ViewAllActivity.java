/*
 * Shows the user's ticket status page in a web view and records a log action for opening it. The
 * page URL carries the decrypted email and token from preferences as query parameters. All link
 * navigation stays inside the view, and back steps through the page history before returning to
 * MainActivity.
 */
package net.drarimex.northrop.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.customviews.CustomWebView;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewAllActivity extends BaseActivity {

    private SharedPreferences prefs;
    private CustomWebView wb_view_all;
    private TextView tv_toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_all);

        prefs = getSharedPreferences("northrop", MODE_PRIVATE);

        initComponents();
        initData();

        addLogAction();
    }

    private void initComponents() {
        wb_view_all = findViewById(R.id.wb_view_all);
        tv_toolbar_title = findViewById(R.id.toolbar_title);

        tv_toolbar_title.setText(Utils.getTranslation("Status", prefs));

    }

    private void initData() {
        // The progress dialog stays up until onPageFinished dismisses it.
        progress.show();
        String user = Utils.decrypt(prefs.getString("email", ""));
        String token = Utils.decrypt(prefs.getString("token", ""));

        // The user is URI-encoded with @ left unescaped, so an address keeps its @ in the query;
        // the token is fully encoded.
        String url = "https://support.example/servicenow/views/customer/listTickets.html?user=" + Uri.encode(user, "@") + "&token=" + Uri.encode(token);
        wb_view_all.getSettings().setJavaScriptEnabled(true);

        wb_view_all.setWebViewClient(new WebViewClient() {
            // Loads every clicked link in this same view and returns true so the system does not
            // open another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                wb_view_all.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.dismiss();
            }
        });

        wb_view_all.loadUrl(url);
    }

    /**
     * Sends a log entry tagged Ticket Status with the decrypted user details and the app and OS
     * version fields from App, without waiting for it; success and failure are both ignored.
     */
    private void addLogAction() {
        String activity = "Ticket Status";
        RestClient client = new RestClient();
        // ---------------- Actions ----------------------
        client.getApiService().addLogActions("AddLogActions", "", Utils.decrypt(prefs.getString("email", "")),
                App._instance.company, Utils.decrypt(prefs.getString("location", "")),
                Utils.decrypt(prefs.getString("token", "")), Utils.decrypt(prefs.getString("phoneNumber", "")), activity,
                App._instance.R_MOBILE_APP_V, App._instance.R_MOBILE_OS,
                App._instance.R_MOBILE_OS_V, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Steps back through the web history first; at the first page it starts MainActivity and
     * finishes, instead of returning to whatever launched this screen.
     */
    @Override
    public void onBackPressed() {
        if (wb_view_all.canGoBack()) {
            wb_view_all.goBack();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
