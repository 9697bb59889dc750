/*
 * Handles the outcome of a platform fingerprint scan started from the login screen. startAuth
 * registers this object as the scan's callback, and an error or a success closes the fingerprint
 * views on the given LoginActivity. A success also sends a token login built from the encrypted
 * copies in the "northrop" preferences, and hands the reply to the activity's own login callback.
 */
package net.drarimex.northrop.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.LoginActivity;
import net.drarimex.northrop.rest.RestClient;

/**
 * Fingerprint login below API 28. LoginActivity shows its fingerprint dialog views; this hides
 * them when the scan ends, and on success logs in with the stored token copy as
 * LoginActivity's BiometricPrompt callback does.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * context serves the permission check and the toast; activity supplies the preferences, the
     * dialog views and the login callback.
     */
    private final Context context;
    private final LoginActivity activity;

    public FingerprintHandler(Context context, LoginActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // Without the USE_FINGERPRINT grant no scan starts and nothing is hidden, so the caller's
        // dialog stays shown.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The CancellationSignal is not kept, so nothing in this class can cancel the scan once it
        // has started.
        manager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    /**
     * Errors include the user cancelling: the dialog closes.
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        hideDialog();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        hideDialog();
        Toast.makeText(context, "Authentication Success", Toast.LENGTH_SHORT).show();

        // The copies survive a failed login, as in LoginActivity
        SharedPreferences prefs = activity.getSharedPreferences("northrop", Context.MODE_PRIVATE);
        // Missing copies read as "" and decrypt returns "" unchanged, so the request is still
        // sent, with empty fields.
        String email = Utils.decrypt(prefs.getString("email_copy", ""));
        String phone = Utils.decrypt(prefs.getString("phoneNumber", ""));
        String token = Utils.decrypt(prefs.getString("token_copy", ""));

        // What happens after the reply is decided by the callback that LoginActivity builds for
        // the decrypted phone number.
        new RestClient().getApiService().checkLoginWithToken("CheckLogin", email, "", token, App._instance.R_MOBILE_APP_V,
                App._instance.R_MOBILE_OS, App._instance.R_MOBILE_OS_V, App._instance.company,
                activity.getLoginCallback(phone));
    }

    private void hideDialog() {
        activity.findViewById(R.id.fingerprint_dialog_ll).setVisibility(View.GONE);
        activity.findViewById(R.id.shadow_fp_dialog_view).setVisibility(View.GONE);
    }
}
