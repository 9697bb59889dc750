package com.mivilin.rescuesdk.internal.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivilin.rescuesdk.internal.PermissionRequestEvent;
import com.mivilin.rescuesdk.internal.PermissionResultEvent;
import com.mivilin.rescuesdk.internal.RescueSession;

/**
 * Asks for the permission a PermissionRequestEvent filled in, sends the answer on the bus of the
 * session named by the SESSION_ID extra, then opens ACTIVITY_TO_START when given, and closes.
 */
public class PermissionHelperActivity extends Activity {

    public static final String EXTRA_SESSION_ID = "com.mivilin.rescuesdk.SESSION_ID";
    public static final String EXTRA_ACTIVITY_TO_START = "com.mivilin.rescuesdk.ACTIVITY_TO_START";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked once; a recreated activity waits for the answer to the first request.
        if (savedInstanceState == null) {
            String permission = getIntent().getStringExtra(PermissionRequestEvent.EXTRA_PERMISSION);
            requestPermissions(new String[]{permission}, getIntent().getIntExtra(PermissionRequestEvent.EXTRA_REQUEST_CODE, 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Intent data = new Intent().putExtra(PermissionRequestEvent.EXTRA_PERMISSION, permissions.length > 0 ? permissions[0] : null);

        // A session that has disconnected meanwhile gets no answer.
        RescueSession session = RescueSession.find(getIntent().getStringExtra(EXTRA_SESSION_ID));
        if (session != null) {
            session.getEventBus().dispatch(new PermissionResultEvent(requestCode, granted ? RESULT_OK : RESULT_CANCELED, data));
        }

        Class<?> next = (Class<?>) getIntent().getSerializableExtra(EXTRA_ACTIVITY_TO_START);
        if (next != null) {
            startActivity(new Intent(this, next));
        }
        finish();
    }
}
