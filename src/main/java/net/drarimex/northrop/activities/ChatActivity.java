/*
 * Shows a picker of CHAT subjects from the app-wide services table and, once one is selected,
 * opens the chat page built by ContactFragment.chatPageIntent. onCreate loads the "northrop"
 * preferences before initComponents and initServices read translated labels from them. Without a
 * loaded services table, the user is sent back to login. Back and Cancel both return to
 * MainActivity.
 */
package net.drarimex.northrop.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.fragments.ContactFragment;
import net.drarimex.northrop.model.ServiceDefinition;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.ui.NoDefaultSpinner;
import net.drarimex.northrop.utils.Utils;

public class ChatActivity extends BaseActivity {


    private TextView tv_toolbar_title, tv_chat_about;
    private NoDefaultSpinner spinner;
    private Button okBtn, cancelBtn;
    private SharedPreferences prefs;
    private List<ServiceDefinition> subjects = new ArrayList<>();
    private List<String> subjectsTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);
        initComponents();
        initListeners();
        initServices();
    }

    private void initComponents() {
        // The layout uses the same call_spinner id as the call screen's picker.
        spinner = findViewById(R.id.call_spinner);
        okBtn = findViewById(R.id.btn_chat_ok);
        cancelBtn = findViewById(R.id.btn_chat_cancel);
        tv_toolbar_title = findViewById(R.id.toolbar_title);
        tv_toolbar_title.setText(Utils.getTranslation("Chatwithanagent", prefs));
        tv_chat_about = findViewById(R.id.tv_chat_about);
        tv_chat_about.setText(Utils.getTranslation("Iwanttochatabout", prefs));
    }

    private void initListeners() {

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means no subject selected; with one, the IT chat page opens.
                if (spinner.getSelectedItemPosition() != -1) {
                    // Only whether a subject is selected matters here; which subject it is is not
                    // passed to the chat page.
                    startActivity(ContactFragment.chatPageIntent(ChatActivity.this, prefs));
                }
            }
        });

        /**
         * when user clicks on Cancel button
         */
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initServices() {
        if (App._instance.servicesTable != null) {
            subjects = App._instance.servicesTable.getSubjects("CHAT");
            // The texts are built from the same CHAT subjects so their positions match, although
            // the OK handler only checks that one is chosen.
            subjectsTxt = ServicesTable.toSubjectsTxt(subjects, "CHAT");
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(this, R.layout.spinner_item,
                            subjectsTxt);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(adapter);
            spinner.setPrompt(Utils.getTranslation("Chooseasubject", prefs));
            // A single subject is preselected, but unlike the call screen the spinner stays
            // enabled and keeps its background.
            if (subjectsTxt.size() == 1)
                spinner.setSelection(0);
            okBtn.setText(Utils.getTranslation("Ok", prefs));
            cancelBtn.setText(Utils.getTranslation("Cancel", prefs));
        } else {
            Utils.resetToLogin(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to MainActivity and finishes this activity instead of popping the back
        // stack; the Cancel button routes through here as well.
        Intent i = new Intent(ChatActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

}
