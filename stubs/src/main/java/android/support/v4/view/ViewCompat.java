/*
 * Stand-in for support-v4's ViewCompat (not served here), with only the two members that
 * android-iconify 2.2.2 calls, so its animated icons draw. It hands on to the platform View.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
