package net.drarimex.northrop.utils;

import java.util.TimeZone;

/**
 * The device's current UTC offset, split into hours and minutes. Both parts carry the sign, so
 * UTC-03:30 gives -3 and -30.
 */
public class TimeHelper {

    private static int currentOffsetMinutes() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static int getCurrentTimeZoneHours() {
        return currentOffsetMinutes() / 60;
    }

    public static int getCurrentTimeZoneMinutes() {
        return currentOffsetMinutes() % 60;
    }
}
