package net.drarimex.northrop;

import static net.drarimex.northrop.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import net.drarimex.northrop.activities.SplashScreenActivity;
import net.drarimex.northrop.notification.PushNotification;
import net.drarimex.northrop.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.backend.ContactCenterServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Cleared first so that the null check in the drop test sees only what this test's message
        // left behind.
        App._instance.setReceivedNotification(null);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) App._instance.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static RemoteMessage.Builder push() {
        // A fixed destination address; the tests vary only the data fields added to it.
        return new RemoteMessage.Builder("x@fcm.googleapis.com");
    }

    @Test
    public void aDataMessageIsKeptAndShownAsANotificationThatOpensTheSplashScreen() {
        service.onMessageReceived(push().addData("title", "Maintenance").addData("message", "Tonight at 10")
                .addData("msgType", "flash").addData("url", "https://news.example/m").build());

        PushNotification kept = App._instance.getReceivedNotification();
        // The type sent as "flash" is kept as "FLASH".
        assertEquals("FLASH", kept.getMsgType());
        assertEquals("Maintenance", kept.getTitle());
        assertEquals("Tonight at 10", kept.getMsg());
        assertEquals("https://news.example/m", kept.getUrl());

        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Maintenance", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageWithNeitherTitleNorTextIsDropped() {
        // The type and url are present, but without a title or text the message is neither kept
        // nor shown.
        service.onMessageReceived(push().addData("msgType", "URL").addData("url", "https://news.example/m").build());

        assertNull(App._instance.getReceivedNotification());
        assertEquals(0, notifications.size());
    }

    @Test
    public void aMessageWithoutATypeIsStillKeptAndShown() {
        service.onMessageReceived(push().addData("title", "Maintenance").addData("message", "Tonight at 10").build());

        // A missing msgType does not block keeping the message or posting its notification.
        assertEquals("Tonight at 10", App._instance.getReceivedNotification().getMsg());
        assertEquals(1, notifications.size());
    }

    @Test
    public void aNewPushTokenIsSentToTheServer() {
        startBackend();
        String token = ContactCenterServer.login(ANNA, ANNA_PASSWORD);
        // The values are stored encrypted, as the service reads them; commit writes them before
        // onNewToken is called.
        prefs().edit().putString("email", Utils.encrypt(ANNA)).putString("token", Utils.encrypt(token)).commit();

        service.onNewToken("push-token-42");

        // The request is sent from an HTTP thread, so the test polls the server's request log
        // rather than checking at once.
        idleUntil(() -> !ContactCenterServer.requests("UpdatePushToken").isEmpty());
        ContactCenterServer.Request sent = ContactCenterServer.requests("UpdatePushToken").get(0);
        // The server receives the new token together with the decrypted email and login token.
        assertEquals("push-token-42", sent.field("pushToken"));
        assertEquals(ANNA, sent.field("email"));
        assertEquals(token, sent.field("token"));
    }
}
