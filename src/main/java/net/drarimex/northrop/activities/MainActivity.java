/*
 * Hosts the app's three tabbed screens behind a bottom navigation bar, swapping a new fragment
 * into the content area whenever a tab is picked and logging each pick to the server. On creation
 * it first routes any push notification held by App to a flash screen, a web view or a file
 * download, then translates the tab titles and selects the first tab by calling the listener
 * directly. Back presses return to the contact tab, let the feedback screen handle them, or close
 * the activity. Permission results lead back into placing a support call, or into retrying a file
 * notification once storage access is granted.
 */
package net.drarimex.northrop.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.fragments.ContactFragment;
import net.drarimex.northrop.fragments.FeedbackFragment;
import net.drarimex.northrop.fragments.SettingsFragment;
import net.drarimex.northrop.notification.PushNotification;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.FileDownloader;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in initComponents, which must run before setTranslationBottombar and the first-item
     * lookup in onCreate.
     */
    private BottomNavigationView bottomBar;

    /**
     * The fragment last placed in the content area; onBackPressed decides by its type.
     */
    private Fragment currentFragment;

    /**
     * Request codes matched in onRequestPermissionsResult; only CALL_PHONE_REQUEST is requested in
     * this class, while the storage request uses the literal 200.
     */
    private final int PHONE_STATUS_REQUEST = 101;
    private final int READ_PHONE_STATE_REQUEST = 102;
    private final int CALL_PHONE_REQUEST = 103;

    /**
     * Dialed by callSupport through an ACTION_CALL tel: URI.
     */
    private final String supportPhone = "+15555550123";

    /**
     * Set on the first CALL_PHONE result that triggers a call and never reset for this activity
     * instance.
     */
    boolean receivedOnce = false; // keeps the support call from being started twice

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Iconify.with(new FontAwesomeModule());

        initFCM();
        // Runs before the tabs exist, so a notification screen starts on top of this activity at
        // once.
        handlePushNotification();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initComponents();

        SharedPreferences preferences = this.getSharedPreferences("northrop", Context.MODE_PRIVATE);
        // Needs bottomBar, so it must follow initComponents.
        setTranslationBottombar(preferences);

        MenuItem defaultMenuItem =  bottomBar.getMenu().getItem(0);

        // Calling the listener directly places the first tab's fragment and logs the view;
        // setChecked then highlights the item.
        onNavigationItemSelected(defaultMenuItem);
        defaultMenuItem.setChecked(true);
    }

    /**
     * Titles are set by menu position, so items 0, 1 and 2 get the Contact, Feedback and Settings
     * translations whatever their ids are.
     */
    public void setTranslationBottombar(SharedPreferences preferences){
        bottomBar.getMenu().getItem(0).setTitle(Utils.getTranslation("Contact",preferences));
        bottomBar.getMenu().getItem(1).setTitle(Utils.getTranslation("Feedback",preferences));
        bottomBar.getMenu().getItem(2).setTitle(Utils.getTranslation("Settings",preferences));
    }

    private void initFCM() {
    }


    private void initComponents() {

        bottomBar = findViewById(R.id.bottomNavigationBar);
        bottomBar.setOnNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Stays empty for an id outside the three cases, and currentFragment then keeps its
        // previous value.
        String screenName="";

        SharedPreferences preferences = this.getSharedPreferences("northrop", Context.MODE_PRIVATE);

        switch (item.getItemId()) {
            case R.id.navigation_feedback:
                this.currentFragment = FeedbackFragment.newInstance();
                screenName="Feedback";
                break;
            case R.id.navigation_contact:
                this.currentFragment = ContactFragment.newInstance();
                screenName="Contact";
                break;
            case R.id.navigation_settings:
                this.currentFragment = SettingsFragment.newInstance();
                screenName="Settings";
                break;
        }

        // Both outcomes are ignored, so a failed log call never affects navigation.
        Callback<retrofit.client.Response> callback = new Callback<retrofit.client.Response>() {
            @Override
            public void success(retrofit.client.Response s, retrofit.client.Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        };

        // Stored email, location, token and phone number are kept encrypted and decrypted per
        // call; a missing key yields the decryption of "".
        new RestClient().getApiService().addLogActions(
                "AddLogActions",
                "",
                Utils.decrypt(preferences.getString("email", "")),
                App._instance.company,
                Utils.decrypt(preferences.getString("location", "")),
                Utils.decrypt(preferences.getString("token", "")),
                Utils.decrypt(preferences.getString("phoneNumber", "")),
                screenName,
                App._instance.R_MOBILE_APP_V,
                App._instance.R_MOBILE_OS,
                App._instance.R_MOBILE_OS_V,
                callback);

        // commit() only schedules the replacement; the fragment is not attached when this method
        // returns.
        fragmentManager.beginTransaction().replace(R.id.home_content, this.currentFragment).commit();

        return true;
    }

    /**
     * Shows a fragment in the content area, as the bottom bar shows its tabs.
     */
    public void showFragment(Fragment fragment) {
        // Keeps currentFragment in step so onBackPressed sees the screen actually shown.
        this.currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.home_content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // On the contact tab back closes the activity; any screen that does not consume back is
        // sent to the contact tab.
        if (this.currentFragment instanceof ContactFragment) {
            finish();
        }
        else if (this.currentFragment instanceof FeedbackFragment && ((FeedbackFragment) this.currentFragment).onBackPressed()) {
            // FEEDBACK FRAGMENT CALL ONBACKPRESSED
        }
        else {
            // setSelectedItemId fires onNavigationItemSelected, so this also builds a new
            // ContactFragment and logs the view.
            bottomBar.setSelectedItemId(R.id.navigation_contact);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only used for request code 200.
        boolean granted = false;

        // an interrupted permission request delivers empty arrays
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            // Both codes share one branch: a grant of the first permission goes to callSupport,
            // which may itself ask for CALL_PHONE.
            case PHONE_STATUS_REQUEST:
            case READ_PHONE_STATE_REQUEST:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callSupport();
                }
                break;
            case CALL_PHONE_REQUEST :
                // Also skipped when the first reported permission is coarse location.
                if(!receivedOnce && !permissions[0].contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    callSupport();
                    receivedOnce = true;
                }
                break;
        }

        // 200 is the storage request from the FILE notification branch; on a grant the stored
        // notification is handled again.
        if(requestCode == 200){
            granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if(granted && permissions[0].contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                handlePushNotification();
            }
        }
    }


    /**
     * Reads the pending notification from App, starts the screen or download for its message type,
     * then clears it; an unmatched type is just cleared.
     */
    private void handlePushNotification(){
        PushNotification notificationObject = App._instance.getReceivedNotification();
        if(notificationObject != null){
            switch (notificationObject.getMsgType()){
                case "FLASH":
                    Intent flashIntent = new Intent(MainActivity.this, NotificationFlashActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("content", notificationObject.getMsg());
                    extras.putString("title", notificationObject.getTitle());
                    flashIntent.putExtras(extras);
                    startActivity(flashIntent);
                    break;
                case "HTML":
                    Intent htmlIntent = new Intent(MainActivity.this, WebViewActivity.class);

                    // WebViewActivity receives the title as screen name and the content under
                    // "link".
                    htmlIntent.putExtra("screenname", notificationObject.getTitle());

                    // An HTML notification uses its URL when present, otherwise passes the message
                    // body as the link with "raw" set to "1".
                    if( notificationObject.getUrl() != null && !notificationObject.getUrl().isEmpty()){
                        htmlIntent.putExtra("link", notificationObject.getUrl());
                    }else{
                        htmlIntent.putExtra("link", notificationObject.getMsg());
                    }

                    htmlIntent.putExtra("raw", "1");
                    htmlIntent.putExtra("notification", true);

                    startActivity(htmlIntent);
                    break;
                case "URL":
                    Intent urlIntent = new Intent(MainActivity.this, WebViewActivity.class);

                    urlIntent.putExtra("screenname", notificationObject.getTitle());
                    urlIntent.putExtra("link", notificationObject.getUrl());
                    urlIntent.putExtra("notification", true);

                    startActivity(urlIntent);
                    break;
                case "FILE":
                    // Runtime storage permission is checked only above API 22.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                        // Returning here skips the clear below, so the notification is still
                        // stored when the grant arrives and the retry finds it.
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200); return;
                    }

                    ToastCV.makeDarkAndShow(MainActivity.this,
                            Utils.getTranslation("Documentisloading",
                                    getSharedPreferences("northrop", Context.MODE_PRIVATE)));
                    // Is downloading a document from a notification

                    FileDownloader fileDownloader = new FileDownloader();
                    fileDownloader.downloadFile(MainActivity.this, notificationObject.getUrl(), false);
                    break;
            }
            // Clearing means a later onCreate does not open the same notification again.
            App._instance.setReceivedNotification(null);
        }
    }

    /**
     * Sends a new push token together with the decrypted stored email and token, tagged "android";
     * the result is only logged.
     */
    private void sendRegistrationToServer(final String token) {
        Log.e("updatePushToken","send token to server");

        Callback<retrofit.client.Response> callback = new Callback<retrofit.client.Response>() {
            @Override
            public void success(retrofit.client.Response s, retrofit.client.Response response) {
                Log.i("updatePushToken", "token successfully sent");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("updatePushTokenError", "update push token failed reason : " + error.toString());
            }
        };
        SharedPreferences preferences = this.getSharedPreferences("northrop", Context.MODE_PRIVATE);

        new RestClient().getApiService().updatePushToken(
                "UpdatePushToken",
                Utils.decrypt(preferences.getString("email", "")),
                Utils.decrypt(preferences.getString("token", "")),
                token,
                "android",
                callback);
    }

    /**
     * Without CALL_PHONE it requests the permission on API 23 and up and waits for
     * onRequestPermissionsResult; below that it does nothing. With the permission it dials
     * directly.
     */
    private void callSupport() {
        if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.CALL_PHONE;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                requestPermissions(permissions, CALL_PHONE_REQUEST); return;
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + supportPhone));
            startActivity(intent);
        }
    }
}
