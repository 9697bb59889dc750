/*
 * Shows a long toast whose default view is replaced by a TextView with white centered text on a
 * rounded, mostly opaque dark background; the int overload resolves a string resource and
 * delegates.
 */
package net.drarimex.northrop.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a toast as white text on a dark rounded background.
 */
public class ToastCV {

    public static void makeDarkAndShow(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);

        // Sizes below are given in dp and scaled by display density; at density 2 the corner
        // radius is 40 px.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(230, 40, 40, 40));
        background.setCornerRadius(20 * density);

        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        // The cast truncates, and horizontal padding is twice the vertical: at density 3 it is 36
        // px top and bottom, 72 px left and right.
        int padding = (int) (12 * density);
        view.setPadding(2 * padding, padding, 2 * padding, padding);
        view.setBackground(background);

        toast.setView(view);
        toast.show();
    }

    public static void makeDarkAndShow(Context context, int stringRes) {
        makeDarkAndShow(context, context.getString(stringRes));
    }
}
