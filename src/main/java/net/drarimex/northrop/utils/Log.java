package net.drarimex.northrop.utils;

/**
 * Static wrapper over android.util.Log that accepts null tags and messages (for example
 * e.getMessage()), which android.util.Log rejects.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(String.valueOf(tag), String.valueOf(msg));
    }
}
