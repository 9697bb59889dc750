/*
 * Checks how MainActivity acts on a push message stored on App before it starts. Each test puts a
 * PushNotification of one type on App._instance and builds the activity through setup(). It then
 * reads which screen was started, what that screen loaded or queued, and whether the stored
 * message was cleared. setUp starts the backend and signs a user in before every test, so
 * MainActivity opens as it does for a logged-in user. FLASH, HTML and URL messages each open a
 * screen, while FILE messages go through the storage permission and the download manager.
 */
package net.drarimex.northrop.activities;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.notification.PushNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** MainActivity acting on the push message the messaging service kept on App. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPushTest {

    /**
     * Its last path segment, guide.pdf, is the file name the FILE tests expect at the end of the
     * download destination.
     */
    private static final String FILE_URL = "https://files.example/docs/guide.pdf";

    @Before
    public void setUp() {
        startBackend();
        signIn(ANNA, ANNA_PHONE, ANNA_PASSWORD);
    }

    /** Keeps a message as the messaging service does and starts the main screen. */
    private static MainActivity startWith(String type, String title, String msg, String url) {
        // The message is stored before buildActivity because MainActivity reads App's received
        // notification while setup() runs it through its lifecycle.
        PushNotification push = new PushNotification();
        push.setMsgType(type);
        push.setTitle(title);
        push.setMsg(msg);
        push.setUrl(url);
        App._instance.setReceivedNotification(push);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Takes the first activity MainActivity started and asserts it is the given screen and that
     * the stored message was cleared. It returns the intent so the caller can start that screen
     * with it. If nothing was started, next is null and the class-name check throws.
     */
    private static Intent opened(MainActivity main, Class<?> screen) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertNull(App._instance.getReceivedNotification());
        return next;
    }

    /**
     * Builds WebViewActivity from the intent MainActivity sent, so the test can read what the page
     * was told to load through the WebView shadow.
     */
    private static WebView webViewOf(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.genwebview);
    }

    /**
     * The shadow of the application's DownloadManager records queued requests instead of
     * downloading, so tests count and inspect them here.
     */
    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) App._instance.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void flashOpensTheFlashScreenWithTitleAndText() {
        // The FLASH title must end up in the custom action bar label and the text in the scroll
        // view's text view.
        Intent next = opened(startWith("FLASH", "Maintenance", "Tonight at 10", ""), NotificationFlashActivity.class);

        NotificationFlashActivity flash = Robolectric.buildActivity(NotificationFlashActivity.class, next).setup().get();
        TextView label = flash.getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        assertEquals("Maintenance", label.getText().toString());
        assertEquals("Tonight at 10", ((TextView) flash.findViewById(R.id.scrollview_content)).getText().toString());
    }

    @Test
    public void htmlShowsTheTextAsRawHtml() {
        Intent next = opened(startWith("HTML", "News", "<h1>Hello</h1>", ""), WebViewActivity.class);

        // For HTML the message text itself is handed to the WebView as data, not as a URL.
        assertEquals("<h1>Hello</h1>", shadowOf(webViewOf(next)).getLastLoadData().data);
    }

    @Test
    public void urlOpensTheUrl() {
        Intent next = opened(startWith("URL", "News", "", "https://news.example/latest"), WebViewActivity.class);

        // For URL the message text is empty and the url field is what gets loaded.
        assertEquals("https://news.example/latest", shadowOf(webViewOf(next)).getLastLoadedUrl());
    }

    @Test
    public void fileAsksForStorageThenDownloadsOnceGranted() {
        // Storage is denied first so MainActivity has to request it. The assertions then check
        // that the request was for WRITE_EXTERNAL_STORAGE and that nothing was queued yet.
        shadowOf(App._instance).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWith("FILE", "Guide", "", FILE_URL);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(0, downloads().getRequestCount());

        // The grant is set on the application shadow and also passed in the results array,
        // matching what the system reports after a user accepts.
        shadowOf(App._instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // After the grant there is one toast and exactly one queued request for FILE_URL, saved
        // under the Download directory with the URL's last segment as its name. The stored message
        // is also cleared.
        assertEquals("Document is loading", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest queued = shadowOf(downloads().getRequest(0));
        assertEquals(Uri.parse(FILE_URL), queued.getUri());
        assertTrue(queued.getDestination().getPath().endsWith("/Download/guide.pdf"));
        assertNull(App._instance.getReceivedNotification());
    }

    @Test
    public void fileDownloadsNothingWhenStorageIsDenied() {
        shadowOf(App._instance).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startWith("FILE", "Guide", "", FILE_URL);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();

        // A denied result with no grant on the shadow must show no toast and queue no download.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }
}
