/*
 * Carries the answer to a permission request over the bus as a fixed value; the request code pairs
 * it with the PermissionRequestEvent that asked, and the result code tells the outcome.
 */
package com.mivilin.rescuesdk.internal;

import android.content.Intent;

/**
 * The answer to a PermissionRequestEvent: Activity.RESULT_OK when granted, RESULT_CANCELED otherwise.
 */
public class PermissionResultEvent {

    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public PermissionResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
