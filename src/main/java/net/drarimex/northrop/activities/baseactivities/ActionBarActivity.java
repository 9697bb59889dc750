/*
 * Handles two jobs on top of RootActivity: it restyles the buttonOk view after every resume, and
 * it checks the app version against the server. The update check reads the installed version name
 * into the app-wide App._instance.R_MOBILE_APP_V field and sends it with the "ANDROID" label to
 * the GetCurrentAppVersion call. Only a false reply leads on to showPopupToUpdate. That builds a
 * dialog that cannot be cancelled, and its single translated button opens this package's store
 * listing.
 */
package net.drarimex.northrop.activities.baseactivities;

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
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActionBarActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // findViewById returns null when the current layout has no buttonOk, so the guard lets
        // screens without that button use this base too.
        Button mainButton = findViewById(R.id.buttonOk);

        if (mainButton != null) {
            mainButton.setBackground(getResDrawable(R.drawable.border_layout_ok_button));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkForUpdate() {
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            // This is the same app-wide field BaseActivity.checkToken sends with its login check.
            App._instance.R_MOBILE_APP_V = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, an empty version string is still stored and sent
            // to the server.
            App._instance.R_MOBILE_APP_V = "";
        }

        new RestClient().getApiService().checkForUpdate(
                "GetCurrentAppVersion",
                App._instance.R_MOBILE_APP_V,
                "ANDROID", new Callback<Boolean>() {
                    @Override
                    public void success(Boolean isCurrentVersion, Response response) {
                        // Only an explicit false from the server shows the popup; a true reply
                        // does nothing.
                        if (!isCurrentVersion) {
                            showPopupToUpdate();
                        }
                    }

                    // A failed request is ignored, so the user is never told when the version
                    // check could not reach the server.
                    @Override
                    public void failure(RetrofitError error) {
                        // do nothing
                    }
                });
    }

    private void showPopupToUpdate() {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = getPackageName();
                try {
                    // The market scheme opens the installed store app; when no activity handles
                    // it, ActivityNotFoundException falls back to the same listing as a web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        };

        SharedPreferences prefs = this.getSharedPreferences("northrop", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActionBarActivity.this);

        // A custom TextView replaces setMessage so the text can be centred, bold, black and 16sp,
        // with 40 pixels of top padding.
        TextView message = new TextView(ActionBarActivity.this);
        message.setText(Utils.getTranslation("Anewversionisavailable", prefs));
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setPadding(0, 40, 0, 0);
        message.setTextSize(16);
        message.setTypeface(null, Typeface.BOLD);
        message.setTextColor(Color.BLACK);

        builder.setView(message);
        // Back presses and outside taps cannot dismiss the dialog, so the neutral Update button is
        // its only way out.
        builder.setCancelable(false);
        builder.setNeutralButton(Utils.getTranslation("Update", prefs), onClickListener);

        AlertDialog alertDialog = builder.show();

        // getButton only returns the button after show(), which is why the layout changes come
        // after builder.show(); the cast assumes the dialog's button bar is a LinearLayout.
        Button btnNeutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnNeutral.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        btnNeutral.setLayoutParams(layoutParams);

    }
}
