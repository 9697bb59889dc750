package com.mivilin.rescuesdk.api;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;

/**
 * Builder of the SDK's permission notification, handed to the host app's customizer before it is
 * built. Besides the notification it carries the activity to open once the permission is answered.
 */
public class CustomizedNotificationBuilder extends Notification.Builder {

    private Class<? extends Activity> activityToBeStarted;

    public CustomizedNotificationBuilder(Context context) {
        super(context);
    }

    public Class<? extends Activity> getActivityToBeStarted() {
        return activityToBeStarted;
    }

    public void setActivityToBeStarted(Class<? extends Activity> activityToBeStarted) {
        this.activityToBeStarted = activityToBeStarted;
    }
}
