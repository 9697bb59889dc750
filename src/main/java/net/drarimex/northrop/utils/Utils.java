package net.drarimex.northrop.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.LoginActivity;

/**
 * Static helpers shared by the screens: stored value encryption, translations, connectivity and
 * error dialogs, dates, status bar, resources and keyboard.
 */
public class Utils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static SecretKey secretKey() {
        return App._instance == null ? null : App._instance.secretKey;
    }

    /**
     * Encrypts a value for storage: Base64 of a random IV followed by the AES-GCM ciphertext.
     * Without a key the value is stored as it is; null stays null.
     */
    public static String encrypt(String value) {
        SecretKey key = secretKey();
        if (value == null || key == null) return value;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * The inverse of encrypt. Never null: null gives "". A value that is not our ciphertext (a
     * default "", a plain "EN", anything stored without a key) is returned unchanged.
     */
    public static String decrypt(String value) {
        if (value == null) return "";
        SecretKey key = secretKey();
        if (value.isEmpty() || key == null) return value;
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) return value;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Not Base64, or the tag does not match this key
            return value;
        }
    }

    /**
     * The translation stored under key, else the English one under "EN:"+key, else the key
     * itself. An empty stored value counts as missing.
     */
    public static String getTranslation(String key, SharedPreferences prefs) {
        String value = prefs.getString(key, null);
        if (value == null || value.isEmpty()) value = prefs.getString("EN:" + key, null);
        if (value == null || value.isEmpty()) value = key;
        return value;
    }

    /**
     * What NetworkState last saw; before its first callback, the active network info.
     */
    public static boolean isNetworkConnected(Context context) {
        Boolean state = NetworkState.isConnected();
        if (state != null) return state;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void displayErrorNetwork(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("northrop", Context.MODE_PRIVATE);
        showError(context, getTranslation("Alert", prefs),
                context.getString(R.string.error_poor_connectivity), getTranslation("Ok", prefs));
    }

    public static void displayErrorGeneric(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("northrop", Context.MODE_PRIVATE);
        showError(context, getTranslation("Alert", prefs),
                getTranslation("Anerroroccurredpleasetryagainlater", prefs), getTranslation("Ok", prefs));
    }

    private static void showError(Context context, String title, String message, String ok) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(ok, null)
                .show();
    }

    /**
     * True when online. Offline, it shows the network error and returns false.
     */
    public static boolean checkAndDisplayConnection(Context context) {
        if (isNetworkConnected(context)) return true;
        displayErrorNetwork(context);
        return false;
    }

    /**
     * Parses date as UTC with inPattern and formats it in the device zone with outPattern. Never
     * null: null gives "" and an unparsable date is returned unchanged.
     */
    public static String convertDateStringToFormatFromUTC(String date, String inPattern, String outPattern) {
        if (date == null) return "";
        SimpleDateFormat in = new SimpleDateFormat(inPattern, Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat out = new SimpleDateFormat(outPattern);
        out.setTimeZone(TimeZone.getDefault());
        try {
            return out.format(in.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Now in UTC as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTime() {
        return getCurrentTimeWithFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Now in UTC with the given pattern.
     */
    public static String getCurrentTimeWithFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * darkBar true: light status bar icons, for a bar the caller paints dark (colorPrimary).
     * false: a white status bar with dark icons.
     */
    public static void setSystemBarMode(Activity activity, boolean darkBar) {
        if (!darkBar) activity.getWindow().setStatusBarColor(Color.WHITE);
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(!darkBar);
    }

    public static Drawable getResDrawable(int res) {
        return ContextCompat.getDrawable(App.getContext(), res);
    }

    public static int getResColor(int res) {
        return ContextCompat.getColor(App.getContext(), res);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Sends the user back to login and closes the current screen.
     */
    public static void resetToLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    /**
     * Upper-cases the first character and keeps the rest; null and "" come back as they are.
     */
    public static String firstLetterToUpper(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
