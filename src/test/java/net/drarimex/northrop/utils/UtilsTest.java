/*
 * Robolectric tests for three Utils helpers: the encrypt and decrypt round trip, translation
 * lookup with fallbacks in shared preferences, and turning a UTC date string into device-zone
 * text.
 */
package net.drarimex.northrop.utils;

import static net.drarimex.northrop.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void decryptUndoesEncryptAndLeavesOtherValuesAlone() {
        String stored = Utils.encrypt("anna.berg@example.com");
        assertNotEquals("anna.berg@example.com", stored);
        assertEquals("anna.berg@example.com", Utils.decrypt(stored));
        // Empty, short and non-cipher inputs are expected back unchanged, not as an error.
        assertEquals("", Utils.decrypt(""));
        assertEquals("EN", Utils.decrypt("EN"));
        assertEquals("not ciphertext at all", Utils.decrypt("not ciphertext at all"));
    }

    @Test
    public void translationFallsBackToEnglishThenToTheKey() {
        SharedPreferences prefs = prefs();
        // Each looked-up key tests one fallback step: its own stored text, then its "EN:" entry,
        // then the key itself.
        prefs.edit().putString("Connected", "Verbunden").putString("EN:Connected", "Connected (en)")
                .putString("EN:Disconnected", "Disconnected (en)").apply();
        assertEquals("Verbunden", Utils.getTranslation("Connected", prefs));
        assertEquals("Disconnected (en)", Utils.getTranslation("Disconnected", prefs));
        assertEquals("Connecting", Utils.getTranslation("Connecting", prefs));
    }

    @Test
    public void dateIsReadAsUtcAndShownInTheDeviceZone() {
        // The default zone is global to the JVM, so the finally block puts it back for later
        // tests.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // UTC+5:30, so 08:00 UTC is expected as 13:30 on the same day.
            assertEquals("02-05-2024 13:30", Utils.convertDateStringToFormatFromUTC(
                    "2024-05-02 08:00:00", "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
