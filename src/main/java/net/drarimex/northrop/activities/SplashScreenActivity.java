/*
 * Shows the splash layout, sets up the icon font and the system bar styling, then moves on to
 * LoginActivity. onResume posts a delayed start of LoginActivity on a main-looper Handler and
 * onPause cancels it, so the move happens only while the screen stays in front. checkForUpdate is
 * a separate path. It records the installed version name in App._instance and asks the server
 * whether that version is current. It then either continues to LoginActivity or shows a blocking
 * dialog that sends the user to the store listing.
 */
package net.drarimex.northrop.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashScreenActivity extends AppCompatActivity {

    private Context mContext;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Registers the FontAwesome module with Iconify so icon markup in text can be resolved.
        Iconify.with(new FontAwesomeModule());
        Utils.setSystemBarMode(this, false);
        mContext = this;
        // Stored in a field so onPause clears exactly the runnables that onResume posted through
        // it.
        handler = new Handler(getMainLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on the main looper so the delay does not block the UI thread. 1500 ms after each
        // resume, LoginActivity is started, unless the screen is paused first.
        handler.postDelayed(() -> {
            Intent mainIntent = new Intent(mContext, LoginActivity.class);
            startActivity(mainIntent);
            // finish takes the splash off the back stack, so Back from the login screen does not
            // return here.
            finish();
        }, 1500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending start; the next resume posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    private void checkForUpdate() {
        PackageManager pm = getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);
            // Stored globally; SelectTimeslotActivity sends R_MOBILE_APP_V with each
            // scheduleCallback request. If the package lookup fails, "" is sent to the server
            // check instead.
            App._instance.R_MOBILE_APP_V = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            App._instance.R_MOBILE_APP_V = "";
        }

        RestClient restClient = new RestClient();
        restClient.getApiService().checkForUpdate("GetCurrentAppVersion", App._instance.R_MOBILE_APP_V, "ANDROID", new Callback<Boolean>() {
            @Override
            public void success(Boolean isCurrentVersion, Response response) {
                // A false reply stops navigation here, and the update dialog becomes the only way
                // forward.
                if (!isCurrentVersion) {
                    showPopupToUpdate();
                } else {
                    Intent mainIntent = new Intent(mContext, LoginActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.isNetworkConnected(mContext);
                // Any failure still proceeds to login, so an unreachable version check does not
                // keep the user on the splash.
                Intent myIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                SplashScreenActivity.this.startActivity(myIntent);
                finish();
            }
        });
    }

    private void showPopupToUpdate() {

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = getPackageName();
                try {
                    // Tries the store app's market: scheme first; if no installed app handles it,
                    // ActivityNotFoundException triggers the fallback to the store's web page in a
                    // browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        };
        SharedPreferences prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tv = new TextView(this);
        tv.setText(Utils.getTranslation("Anewversionisavailable", prefs));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(0, 40, 0, 0);
        tv.setTextSize(16);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.BLACK);
        builder.setView(tv);
        // Not cancelable, so Back or a tap outside cannot dismiss it and skip the update.
        builder.setCancelable(false);
        builder.setNeutralButton(Utils.getTranslation("Update", prefs), dialogClickListener);
        AlertDialog dialog = builder.show();
        // getButton is called after show() because the buttons exist only once the dialog is
        // created. The cast assumes the button sits in a LinearLayout, and MATCH_PARENT stretches
        // the single button across the dialog.
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        neutralButton.setLayoutParams(layoutParams);
    }
}
