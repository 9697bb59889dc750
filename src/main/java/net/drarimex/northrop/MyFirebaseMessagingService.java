/*
 * Receives Firebase Cloud Messaging data messages and forwards each new registration token to the
 * backend. Each message with a title or a message becomes a system notification that opens the
 * splash screen. onMessageReceived hands the message to sendNotification, which stores a
 * PushNotification on the App singleton before posting, so the screens after the splash can read
 * the latest content from App rather than from the tapped intent. onNewToken calls
 * sendRegistrationToServer, which reads the encrypted email and session token from the "northrop"
 * shared preferences and sends nothing unless both are present.
 */
package net.drarimex.northrop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.drarimex.northrop.activities.SplashScreenActivity;
import net.drarimex.northrop.notification.PushNotification;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Id of the next notification to be shown
     */
    public static int NOTIFICATION_ID = 1;

    /**
     * Notification manager
     */
    private NotificationManager mNotificationManager;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // If Message not null
        if (remoteMessage.getData() != null) {
            // sendNotification runs before the logging and checks the data map itself; it may
            // return without posting anything when title and message are both missing.
            sendNotification(remoteMessage);
            Log.d(TAG, "Message Notification Message: " + remoteMessage.getData().get("message"));
            Log.d(TAG, "Message Notification Url: " + remoteMessage.getData().get("url"));
            Log.d(TAG, "Message Notification Message type: " + remoteMessage.getData().get("msgType"));
        } else {
            // Message empty
            Log.d(TAG, "Notification data is null");
        }
    }

    /**
     * When a new Firebase token is generated, send it to the server
     * @param refreshedToken
     */
    @Override
    public void onNewToken(String refreshedToken) {
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the server if the user is logged in.
     * @param refreshedToken (The token to be sent).
     */
    private void sendRegistrationToServer(String refreshedToken) {
        Log.e("updatePushToken", "send token to server " + refreshedToken);

        // The Retrofit callback only logs the outcome; a failed token update is not retried here.
        Callback<Response> cb = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.e("updatePushToken", "token successfully sent");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("updatePushTokenError",
                        "update push token failed reason : " + error.toString());
            }
        };

        SharedPreferences prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);
        String email = Utils.decrypt(prefs.getString("email", ""));
        String token = Utils.decrypt(prefs.getString("token", ""));

        // Both decrypted values must be non-empty for the request to go out; a token that arrives
        // when this check fails is only logged, and nothing here keeps it for a later attempt.
        if(!email.isEmpty() && !token.isEmpty()){
            RestClient restClient = new RestClient();
            restClient.getApiService().updatePushToken("UpdatePushToken",
                    email, token, refreshedToken, "android", cb);
        }
    }

    /**
     * This method paints the Push notification
     * @param remoteMessage
     */
    private void sendNotification(RemoteMessage remoteMessage){
        Map<String,String> data = remoteMessage.getData();
        if(data == null)return;

        // Get push notification data
        String title = data.get("title");
        String message = data.get("message");

        if(message == null) message = "";
        if(title == null) title = "";
        // At least one of title or message must be non-empty after the null-to-empty conversion;
        // for example, data holding only a url posts nothing and leaves the notification stored on
        // App unchanged.
        if (message.length() <= 0 && title.length() <= 0) return;

        // Store
        PushNotification pushNotification = new PushNotification();
        // msgType is upper-cased, so "news" is stored as "NEWS", and missing fields become empty
        // strings rather than null. App keeps a single slot, so a later message overwrites an
        // earlier one whose notification was never opened.
        pushNotification.setMsgType(data.get("msgType") != null ? data.get("msgType").toUpperCase() : "");
        pushNotification.setUrl(data.get("url") != null ? data.get("url") : "");
        pushNotification.setTitle(title);
        pushNotification.setMsg(message);
        ((App)getApplicationContext()).setReceivedNotification(pushNotification);

        // Push notification
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. The intent carries no extras, so each tap opens SplashScreenActivity, and
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance on top.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Mobile version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a channel is required. Creating "channel_01" again on later messages
            // leaves the existing channel in place, so its importance is fixed by the first
            // creation.
            NotificationChannel notificationChannel = new NotificationChannel("channel_01", "general", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(pushNotification.getTitle())
                .setAutoCancel(true)
                .setChannelId("channel_01");
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The vibration pattern alternates wait and vibrate durations in milliseconds, and the
        // light blinks blue for 3000 ms on and 3000 ms off; on Android O and above the channel
        // settings govern these instead.
        mBuilder.setVibrate(new long[]{50, 100, 150, 200, 250});
        mBuilder.setLights(Color.BLUE, 3000, 3000);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The static counter gives each notification its own id, so a new notification does not
        // replace an older one; the counter starts again at 1 in a new process.
        mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());

        // Wakeup device
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ExampleOneContact:WakeLock");
        // The timed acquire releases the wake lock by itself after 5000 ms, which turns the screen
        // on briefly for the new notification.
        wl.acquire(5000);
    }
}
