/*
 * Builds and shows a modal alert whose title and button labels come from Utils.getTranslation with
 * the "northrop" preferences, while the message is a fixed string resource.
 */
package net.drarimex.northrop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.Utils;

/**
 * The "no connection" dialog: Ok retries by running the callback, Cancel just closes.
 */
public class ConnectionDialog {

    public static void showConnectionDialog(Context context, Runnable retry) {
        SharedPreferences prefs = context.getSharedPreferences("northrop", Context.MODE_PRIVATE);
        // Since the dialog is not cancelable, back or an outside tap leaves it open; only Ok,
        // which runs retry, or Cancel, which has no listener, closes it.
        new AlertDialog.Builder(context)
                .setTitle(Utils.getTranslation("Alert", prefs))
                .setMessage(R.string.error_poor_connectivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(Utils.getTranslation("Ok", prefs), (dialog, which) -> retry.run())
                .setNegativeButton(Utils.getTranslation("Cancel", prefs), null)
                .show();
    }
}
