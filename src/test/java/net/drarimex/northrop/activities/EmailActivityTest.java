/*
 * Tests the e-mail screen's web view: the URL it loads, and how its WebChromeClient handles a file
 * input on the page. setUp signs in, starts the activity and keeps its web view for every test.
 * The file-input tests call onShowFileChooser directly and answer the permission request that
 * follows. They then read the value the screen passes back through the callback.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

    private EmailActivity activity;
    private WebView webView;
    /**
     * This holds the Uri array that the screen passes to the file-path callback. The outer array
     * lets the lambda store it.
     */
    private final Uri[][] picked = new Uri[1][];

    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
        activity = Robolectric.buildActivity(EmailActivity.class,
                new Intent(App._instance, EmailActivity.class)).setup().get();
        webView = activity.findViewById(R.id.wb_email);
    }

    /** The page's file input, as the web view calls the screen's chrome client for it. */
    private void openFileInput() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A true return means the screen handles the chooser itself and will call the callback
        // later.
        assertTrue(chrome.onShowFileChooser(webView, value -> picked[0] = value, null));
    }

    @Test
    public void thePageLoadsWithTheUsersEmailTokenAndCompany() {
        String token = Utils.decrypt(prefs().getString("token", ""));
        assertEquals("https://www.helpdesk-portal.example/views/out/index.html?page=email&userMail=" + ANNA
                + "&token=" + token + "&organization=Example Company", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aFileInputWithThePermissionsGrantedGetsThePickedImage() throws IOException {
        openFileInput();
        // Once the permissions are granted, the screen starts a chooser and waits for its result.
        answerPermissions(activity, true);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // A real 8×8 PNG is written to the cache, so the screen has a readable image to process.
        File image = new File(activity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This feeds the chooser's result back as though the gallery had returned this file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        assertEquals(1, picked[0].length);
        File upload = new File(picked[0][0].getPath());
        // The callback gets a copy in the cache's images folder, not the picked file itself. A
        // nonzero length shows that content was written to it.
        assertEquals(new File(activity.getCacheDir(), "images"), upload.getParentFile());
        assertTrue(upload.length() > 0);
    }

    @Test
    public void aFileInputWithThePermissionsDeniedShowsTheMessage() {
        openFileInput();
        answerPermissions(activity, false);
        // Denying the permissions shows this message instead of opening a chooser.
        assertEquals("Permissions are needed to upload files", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileInputWithThePermissionsDeniedIsAnsweredWithNoFile() {
        // The flag is set only when the callback receives null, which is the value for no file
        // chosen.
        boolean[] answered = {false};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> answered[0] = value == null, null);
        answerPermissions(activity, false);
        assertTrue(answered[0]);
    }
}
