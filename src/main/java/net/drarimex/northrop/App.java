package net.drarimex.northrop;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Bundle;

import androidx.collection.ArrayMap;
import androidx.multidex.MultiDexApplication;

import com.joanzapata.iconify.Iconify;
import com.mivilin.rescuesdk.api.RescueSDK;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.SecretKey;

import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.model.HomeTab;
import net.drarimex.northrop.model.ServiceDefinition;
import net.drarimex.northrop.model.ServiceTime;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.notification.PushNotification;
import net.drarimex.northrop.ui.PmiFontAwesomeModule;
import net.drarimex.northrop.utils.KeyStoreKeyGenerator;
import net.drarimex.northrop.utils.NetworkState;

/**
 * This is the application singleton. It also observes every activity's lifecycle to track
 * foreground and background.
 */
public class App extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    public static App _instance;

    public String company = "Example Company";
    public String R_MOBILE;
    public String R_MOBILE_OS;
    public String R_MOBILE_OS_V;
    public String R_MOBILE_APP_V;
    public String lang;

    public ServicesTable servicesTable;
    public List<HomeTab> menu;
    public History updateHistory;
    public SecretKey secretKey;
    private List<ServiceDefinition> subjects;
    private List<String> subjectsTxt;
    private boolean daggerInit = false;

    /**
     * stores the services time
     */
    public ArrayMap<String, ServiceTime> servicesTimes;

    public static Context getContext() {
        return _instance;
    }

    public List<ServiceDefinition> getSubjects() {
        return subjects;
    }

    public List<String> getSubjectsTxt() {
        return subjectsTxt;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // _instance must be set before anything else: getContext() and the key load below read it,
        // and both return or use null until this line runs.
        _instance = this;
        Iconify.with(new PmiFontAwesomeModule());
        registerActivityLifecycleCallbacks(this);
        registerNetworkState();

        try {
            // If loading or generating the key fails, the exception is only printed and secretKey
            // stays null, so readers of secretKey must allow for null.
            secretKey = KeyStoreKeyGenerator.get(_instance, _instance.getPackageName()).loadOrGenerateKeys();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }

        RescueSDK.initializeLifecycleReporter(this);
    }

    private void registerNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is registered once for the whole process, with a request that adds no criteria of
        // its own.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new NetworkState());
    }

    /**
     * Ends the app: finishes each of its tasks, and so every activity in them.
     */
    public static void finish() {
        try {
            ActivityManager activityManager = (ActivityManager) _instance.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * This variable contains the content of push notification received when any push exists
     */
    private PushNotification receivedNotification;
    public PushNotification getReceivedNotification() {
        return receivedNotification;
    }
    public void setReceivedNotification(PushNotification receivedNotification) {
        this.receivedNotification = receivedNotification;
    }


    /**
     * with this variable, you can count how many activities are started.<br>
     * Normal state is 1
     */
    private int activityReferences = 0;
    /**
     * this variable indicates if the last stopped activity was changing its configuration
     */
    private boolean isActivityChangingConfigurations;
    /**
     * with this variable, you can store if the LoginActivity class is active in the backstack
     */
    private boolean isConnectActivityActive;
    /**
     * this variable indicates if no activity has been started yet; the very first start <br>
     * must not trigger the token check
     */
    private boolean isFirstTimeActivityStarted = true;

    // life cycle methods implementation
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // get if the active activity is the login activity
        if (activity.getLocalClassName().contains("LoginActivity")) {
            // This matches any activity whose local class name contains "LoginActivity". It is one
            // boolean, not a count, so destroying one such activity clears it even if another is
            // still alive.
            isConnectActivityActive = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // the app comes back to the foreground: check the token if the activity is a base activity
        if (++activityReferences == 1 && !isActivityChangingConfigurations && !isConnectActivityActive
                && !isFirstTimeActivityStarted && activity instanceof BaseActivity) {
            ((BaseActivity) activity).checkToken();
        }
        // This is cleared only after the check above, so the cold-start activity never triggers
        // checkToken.
        if (isFirstTimeActivityStarted)
            isFirstTimeActivityStarted = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // This is recorded before the count drops, so the next onActivityStarted can tell a
        // configuration change (stop then start again) from a real return out of the background.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        activityReferences--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getLocalClassName().contains("LoginActivity")) {
            isConnectActivityActive = false;
        }
    }
}
