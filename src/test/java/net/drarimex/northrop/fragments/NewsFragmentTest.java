/*
 * Checks the URL the news fragment loads in its web view. The fragment is hosted in a plain
 * AppCompatActivity and committed at once so its view exists. The first test expects the
 * organization in lower case with spaces escaped as %20, along with e-mail, token, location and
 * language. The second stores values holding +, & and #, and each must parse back unchanged.
 */
package net.drarimex.northrop.fragments;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    @Test
    public void newsLoadsWithOrganizationLowercasedAndSpacesEscaped() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
        // A location with a space shows the %20 escaping in the expected URL.
        prefs().edit().putString("location", Utils.encrypt("New York")).commit();
        String token = Utils.decrypt(prefs().getString("token", ""));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NewsFragment news = NewsFragment.newInstance();
        // commitNow runs the transaction right away, so getView returns the view on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();

        WebView page = news.getView().findViewById(R.id.wb_news);
        assertEquals("https://web.support.example/views/out/index.html?page=info&userMail=" + ANNA + "&token=" + token
                        + "&organization=example%20company&location=New%20York&lng=EN",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void storedValuesWithPlusAmpersandOrHashReachThePageIntact() {
        // Each character would break an unescaped query: + reads back as a space, & starts a new
        // parameter, and # ends the query.
        prefs().edit().putString("email", Utils.encrypt("anna+news@example.com"))
                .putString("location", Utils.encrypt("R&D #2")).commit();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NewsFragment news = NewsFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();

        WebView page = news.getView().findViewById(R.id.wb_news);
        Uri loaded = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("anna+news@example.com", loaded.getQueryParameter("userMail"));
        assertEquals("R&D #2", loaded.getQueryParameter("location"));
    }
}
