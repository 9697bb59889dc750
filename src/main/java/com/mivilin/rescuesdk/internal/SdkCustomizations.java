package com.mivilin.rescuesdk.internal;

import android.content.Intent;

import com.annimon.stream.Optional;
import com.mivilin.rescuesdk.api.CustomizedNotificationBuilder;

/**
 * What the host app may change in the SDK's behaviour; the defaults change nothing.
 */
public class SdkCustomizations {

    private static final NotificationCustomizer NO_CHANGES = builder -> {
    };

    private SdkCustomizations() {
    }

    public static NotificationCustomizer getNotificationCustomizer() {
        return NO_CHANGES;
    }

    /**
     * No custom intent: the permission request opens PermissionHelperActivity.
     */
    public static Optional<Intent> getPermissionIntent() {
        return Optional.empty();
    }

    public interface NotificationCustomizer {
        void onCreateNotification(CustomizedNotificationBuilder builder);
    }
}
