/*
 * Shows a translated question with two choices, each opening WebViewActivity on a techbar page:
 * one shows appointments and the other schedules a new one. The email, token and language are read
 * from the "northrop" preferences and decrypted once when the listeners are set up, then appended
 * to the page URL as query parameters; the view link carries lang, the new-appointment link does
 * not. The toolbar title comes from the starting intent and is passed on to the web view screen.
 */
package net.drarimex.northrop.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.utils.Utils;

public class SelectTechbarActivity extends BaseActivity {

    private TextView toolbar_title, tv_view, tv_new, tv_question;
    private RelativeLayout rl_view, rl_new;
    private String title;
    private final String VIEW_URL = "https://contact.example/servicenow/views/portal/techbar/appointments/techbar.html";
    private final String NEW_URL = "https://contact.example/servicenow/views/portal/techbar/scheduleAppointment/techbar.html";
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_techbar);
        prefs = getSharedPreferences("northrop", MODE_PRIVATE);
        // This is null when the starting intent has no "toolbar_title" extra, and the title then
        // shows as empty.
        title = getIntent().getStringExtra("toolbar_title");

        initComponents();
        initListeners();
    }

    private void initComponents() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(title);

        rl_view = findViewById(R.id.rl_view_interact);
        rl_new = findViewById(R.id.rl_new_appointment);
        tv_view = findViewById(R.id.tv_view_interact);
        // The labels come from Utils.getTranslation with fixed reference keys looked up in the
        // preferences.
        tv_view.setText(Utils.getTranslation("ViewInteracTbarappointments", prefs));
        tv_new = findViewById(R.id.tv_new_appointment);
        tv_new.setText(Utils.getTranslation("Scheduleanewappointment", prefs));
        tv_question = findViewById(R.id.tv_question);
        tv_question.setText(Utils.getTranslation("Whatwouldyouliketodo", prefs));
    }

    private void initListeners() {

        // These values are read once here, so changing the preferences while the screen is open
        // does not change the links.
        String user = Utils.decrypt(prefs.getString("email", ""));
        String token = Utils.decrypt(prefs.getString("token", ""));
        String lang = Utils.decrypt(prefs.getString("lang", ""));

        rl_view.setOnClickListener(view -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            // Example: user a@b, token t and lang FR give VIEW_URL + "?user=a@b&token=t&lang=FR";
            // the values are appended as they are.
            intent.putExtra("link", VIEW_URL + "?user=" + user + "&token=" + token + "&lang=" + lang);
            intent.putExtra("toolbar", true);
            intent.putExtra("toolbar_title", title);
            intent.putExtra("isTechbar", true);
            startActivity(intent);
        });

        rl_new.setOnClickListener(view -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("link", NEW_URL + "?user=" + user + "&token=" + token);
            intent.putExtra("toolbar", true);
            intent.putExtra("toolbar_title", title);
            intent.putExtra("isTechbar", true);
            startActivity(intent);
        });
    }
}
