package com.mivilin.rescuesdk.internal;

import android.content.Intent;

/**
 * Asks the user for one Android permission; the answer comes back as a PermissionResultEvent with
 * the same request code.
 */
public class PermissionRequestEvent {

    public static final String EXTRA_PERMISSION = "com.mivilin.rescuesdk.PERMISSION";
    public static final String EXTRA_REQUEST_CODE = "com.mivilin.rescuesdk.REQUEST_CODE";

    private final int requestCode;
    private final String permission;

    public PermissionRequestEvent(int requestCode, String permission) {
        this.requestCode = requestCode;
        this.permission = permission;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Puts the permission and the request code into the intent that opens PermissionHelperActivity.
     */
    public void fillIntent(Intent intent) {
        intent.putExtra(EXTRA_PERMISSION, permission);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
    }
}
