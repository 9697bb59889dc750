/*
 * Turns permission request events into a user prompt while a session is connected. In the
 * foreground the permission activity starts directly; otherwise a high-priority notification is
 * posted that opens the activity when tapped. A notified request gets a fixed window: a handler
 * task withdraws the notification and dispatches a cancelled result unless a result for the same
 * request code arrives first. The session comes from connect and disconnect events and is needed
 * for the default intent. Every notification uses one ID, so a newer one replaces the earlier on
 * screen.
 */
package com.mivilin.rescuesdk.internal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.R;
import com.mivilin.rescuesdk.api.CustomizedNotificationBuilder;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;
import com.mivilin.rescuesdk.internal.app.PermissionHelperActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for handling additional permissions.
 */

public class PermissionNotifier {

    /**
     * Used for every notification and, as a string, as the channel ID.
     */
    private static final int ID = 45899495;

    /**
     * The cancel task fires after this delay. applyCountdown counts down the same delay, so the
     * countdown reaches zero when the notification is withdrawn.
     */
    private static final long NOTIFICATION_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private final Context context;
    private final NotificationManager notificationManager;
    private final ForegroundChecker foregroundChecker;
    /**
     * Handler injected with the MainHandler qualifier; cancel tasks are posted to it and removed
     * from it.
     */
    private final Handler handler;
    private EventDispatcher eventDispatcher;
    /**
     * Set on connect and cleared on disconnect; requests that arrive while it is null are ignored.
     */
    private RescueSession session;
    /**
     * The pending cancel task of each notified request, by request code, until it runs or the
     * request is answered.
     */
    private final Map<Integer, CancelNotificationTask> cancelTasks = new HashMap<>();

    @Inject
    public PermissionNotifier(Context context, ForegroundChecker foregroundChecker, NotificationManager notificationManager, @MainHandler Handler handler, EventDispatcher eventDispatcher) {
        this.context = context;
        this.foregroundChecker = foregroundChecker;
        this.notificationManager = notificationManager;
        this.handler = handler;
        this.eventDispatcher = eventDispatcher;
    }

    @Subscribe
    public void onConnected(ConnectedEvent event) {
        session = ((RescueSession) event.getSession());
    }

    @Subscribe
    public void onDisconnected(DisconnectedEvent event) {
        session = null;
    }

    /**
     * An answered request's cancel task is withdrawn, so no cancelled result follows the answer.
     */
    @Subscribe
    public void onPermissionResult(PermissionResultEvent result) {
        handler.removeCallbacks(cancelTasks.remove(result.getRequestCode()));
    }

    @Subscribe
    public void onPermissionRequest(final PermissionRequestEvent request) {
        // Without a session the request is dropped silently, with no prompt and no result event.
        if (session != null) {
            // The foreground branch starts the activity at once with no timeout, while the
            // background branch posts the notification with one.
            foregroundChecker.check(new ForegroundCallback() {
                @Override
                public void onForeground() {
                    startPermissionActivity(request);
                }

                @Override
                public void onBackground() {
                    showNotification(request);
                }
            });
        }
    }

    private void showNotification(PermissionRequestEvent request) {
        CustomizedNotificationBuilder builder = new CustomizedNotificationBuilder(context);

        String title = context.getString(R.string.rescuesdk_PERMISSION_TITLE);
        builder.setContentTitle(title);
        builder.setContentText(context.getString(R.string.rescuesdk_PERMISSION_MESSAGE));
        builder.setSmallIcon(android.R.drawable.ic_lock_lock);
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVibrate(new long[]{0, 200});

        // Countdown and channel are set before the customizer runs, so the customizer sees them
        // already in place.
        applyCountdown(builder);
        setupChannel(builder, title);

        // Hook for the host app, which can adjust the builder before the content intent is
        // attached.
        SdkCustomizations.getNotificationCustomizer().onCreateNotification(builder);

        Intent intent = createIntent(request);

        // An activity named through the customizer is forwarded as an extra for the helper
        // activity.
        if (builder.getActivityToBeStarted() != null) {
            intent.putExtra(PermissionHelperActivity.EXTRA_ACTIVITY_TO_START, builder.getActivityToBeStarted());
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
        // and its extras are replaced by those of this request's intent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // PRIORITY_MAX affects versions without channels; on O and later, the channel's
        // IMPORTANCE_HIGH applies instead.
        builder.setPriority(Notification.PRIORITY_MAX);

        Notification notification = builder.build();
        // After the delay, unless the request is answered first, the notification is removed and a
        // cancelled result is sent for this request code.
        scheduleCancel(request.getRequestCode());
        notificationManager.notify(ID, notification);
    }

    private void applyCountdown(CustomizedNotificationBuilder builder) {
        // The countdown chronometer needs API 24 (N), so older versions show the notification
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setUsesChronometer(true);
            builder.setChronometerCountDown(true);
            // The chronometer counts down to this instant, when the cancel task fires.
            builder.setWhen(System.currentTimeMillis() + NOTIFICATION_DELAY_MILLIS);
        }
    }

    private void setupChannel(CustomizedNotificationBuilder builder, String title) {
        // Notification channels exist from API 26 (O); creating one again with the same ID updates
        // its name and description rather than adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(ID), title, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(title);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }
    }

    private void scheduleCancel(int requestId) {
        CancelNotificationTask task = new CancelNotificationTask(requestId);
        // The map is keyed by request code, so a later task with the same code replaces the
        // earlier entry.
        cancelTasks.put(requestId, task);
        handler.postDelayed(task, NOTIFICATION_DELAY_MILLIS);
    }

    private void startPermissionActivity(PermissionRequestEvent request) {
        Intent intent = createIntent(request);
        // The FLAG_ACTIVITY_NEW_TASK added by createIntent allows starting from a context that is
        // not an activity.
        context.startActivity(intent);
    }

    private Intent createIntent(PermissionRequestEvent request) {
        // The default intent is built as the argument of orElse, so it is created, and session is
        // read, even when a customized intent is returned.
        Intent intent = SdkCustomizations.getPermissionIntent().orElse(createSessionIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request writes its own data into whichever intent was chosen.
        request.fillIntent(intent);
        return intent;
    }

    private Intent createSessionIntent() {
        Intent intent = new Intent(context, PermissionHelperActivity.class);
        // This dereferences session, so it must only run while connected.
        intent.putExtra(PermissionHelperActivity.EXTRA_SESSION_ID, session.getSessionInfo().getSessionId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * One task exists per notified request and holds the request code it reports as cancelled.
     */
    class CancelNotificationTask implements Runnable {

        final int requestId;

        private CancelNotificationTask(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // Also drops any other pending post of this same task object from the handler.
            handler.removeCallbacks(this);
            notificationManager.cancel(ID);
            // The cancelled result carries an empty Intent as its data.
            eventDispatcher.dispatch(new PermissionResultEvent(requestId, Activity.RESULT_CANCELED, new Intent()));
        }
    }

}
