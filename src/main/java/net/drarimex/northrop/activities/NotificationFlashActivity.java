/*
 * Shows a flash push notification: the "title" extra goes into the action bar's custom label and
 * the "content" extra fills the body text, both as put by MainActivity.
 */
package net.drarimex.northrop.activities;

import android.os.Bundle;
import android.widget.TextView;

import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.ActionBarActivity;

public class NotificationFlashActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_flash);
        Bundle bundle = this.getIntent().getExtras();
        String body = bundle.getString("content");
        String title = bundle.getString("title");
        // The label is looked up in the action bar's custom view, so one must already be
        // installed.
        TextView label = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        label.setText(title);
        TextView content = this.findViewById(R.id.scrollview_content);
        content.setText(body);
    }
}
