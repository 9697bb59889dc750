package net.drarimex.northrop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.drarimex.northrop.activities.PasswordActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.ContactCenterServer;

/**
 * What the app's tests share: the server stand-in, waiting for the HTTP callbacks, and a login
 * through the app's own password screen.
 */
public final class AppTestSupport {

    public static final String ANNA = "anna.berg@example.com";
    public static final String ANNA_PHONE = "4915112345678";
    public static final String ANNA_PASSWORD = "anna-pass-1";
    public static final String BEN = "ben.carter@example.com";
    public static final String BEN_PHONE = "12125550142";
    public static final String BEN_PASSWORD = "ben-pass-2";

    private AppTestSupport() {
    }

    /** Starts the server stand-in (once per run) and resets its data and request log. */
    public static void startBackend() {
        ContactCenterServer.start();
        ContactCenterServer.reset();
    }

    /** Runs the main looper, pausing for the HTTP threads, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SharedPreferences prefs() {
        return App._instance.getSharedPreferences("northrop", Context.MODE_PRIVATE);
    }

    /**
     * Logs in through PasswordActivity as the login screen hands on to it, and waits for the
     * screen the login chain opens; returns that screen's intent.
     */
    public static Intent signIn(String email, String phone, String password) {
        Intent start = new Intent(App._instance, PasswordActivity.class)
                .putExtra("email", email).putExtra("phone", phone);
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, start).setup().get();
        EditText field = activity.findViewById(R.id.password);
        field.setText(password);
        activity.submitClicked(field);
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Answers the screen's pending permission request as the system does, granting or denying
     * all it asked for.
     */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        }
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
