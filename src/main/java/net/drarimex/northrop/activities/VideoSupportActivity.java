/*
 * Lets the user type a six-digit PIN into six boxes and, once record-audio and camera permissions
 * are granted, starts a remote video session through the shared RescueLensManager singleton and
 * shows the camera stream. Focus moves from box to box as digits are typed. Enter or the submit
 * button runs checkRecordAudioPermission, then checkCameraPermission, then verifyPincode, and
 * onRequestPermissionsResult resumes that chain after each system prompt. The singleton's session,
 * camera extension, status views and handler are shared state: onCreate reattaches to a live
 * session if one exists, otherwise it shows the PIN form and creates a new session. finishSession
 * ends the session and leaves, handing this screen's status views back to the singleton.
 */
package net.drarimex.northrop.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivilin.rescuesdk.api.ext.CameraStreamView;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;

import java.util.ArrayList;
import java.util.List;

import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.utils.resquelens.IVideoSupport;
import net.drarimex.northrop.utils.resquelens.RescueLensManager;

public class VideoSupportActivity extends BaseActivity {

    private TextView title_tv, connectionStatus_tv, pinCodeTitle_tv;

    /**
     * main_lt holds the PIN form and stream_lt the video view; the layout methods below always
     * show one and hide the other.
     */
    private LinearLayout main_lt, stream_lt;
    private CameraStreamView stream_csv;
    private Button connectionStatus_btn, endSession_btn, submit_btn;
    private View toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_support);
        prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

        initComponents();
        initListeners();

        // When the singleton already has both a session and a bus, the screen reattaches to that
        // session instead of creating a new one.
        if (RescueLensManager.getInstance().session != null && RescueLensManager.getInstance()
                .bus != null) {
            continueStreamLayout();
        } else {
            showMainLayout();
        }
    }


    /**
     * Fills pinCodeList_et in box order 1 to 6; the focus-advance logic and the concatenation in
     * verifyPincode both depend on that order.
     */
    protected void initComponents() {
        title_tv = findViewById(R.id.tv_video_title);

        main_lt = findViewById(R.id.main_lt);
        main_lt.setVisibility(View.VISIBLE);

        stream_lt = findViewById(R.id.stream_lt);
        stream_lt.setVisibility(View.GONE);
        stream_csv = findViewById(R.id.stream_csv);

        pinCodeTitle_tv = findViewById(R.id.pincode_title);
        pinCodeList_et.add(findViewById(R.id.et_pin_1));
        pinCodeList_et.add(findViewById(R.id.et_pin_2));
        pinCodeList_et.add(findViewById(R.id.et_pin_3));
        pinCodeList_et.add(findViewById(R.id.et_pin_4));
        pinCodeList_et.add(findViewById(R.id.et_pin_5));
        pinCodeList_et.add(findViewById(R.id.et_pin_6));

        submit_btn = findViewById(R.id.btn_submit);
        connectionStatus_tv = findViewById(R.id.tv_connection_status);
        connectionStatus_btn = findViewById(R.id.btn_connection_status);

        endSession_btn = findViewById(R.id.btn_end_session);
        mContext = this;

        initVideoSupport();
    }

    /**
     * Callback handed to RescueLensManager in showStreamLayout and continueStreamLayout; its
     * onBack ends the session and closes this screen, and getContext exposes this activity.
     */
    private IVideoSupport iVideoSupport;

    private void initVideoSupport() {
        iVideoSupport = new IVideoSupport() {
            @Override
            public void onBack() {
                finishSession();
            }

            @Override
            public android.content.Context getContext() {
                return mContext;
            }

        };
    }

    protected void initListeners() {
        // Every non-text view under the root hides the keyboard when touched.
        setupKeyboard(findViewById(R.id.rl_video_support));
        for (int i = 0; i < pinCodeList_et.size(); i++) {
            // nextPosition is the index of the following box; for the sixth box (position 5) it is
            // 6, equal to the list size, so there is no box to jump to.
            final int nextPosition = i + 1, position = i;
            pinCodeList_et.get(i).addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Moves focus forward only when the box now holds exactly one character and a
                    // next box exists. Otherwise (cleared box, several characters, or the last
                    // box) it installs an Enter key listener on this box, replacing any earlier
                    // one. Example: a digit typed in box 3 moves focus to box 4; a digit typed in
                    // box 6 makes Enter submit.
                    if (editable.length() != 1 || !(nextPosition < pinCodeList_et.size())) {
                        pinCodeList_et.get(position).setOnKeyListener((v, keyCode, event) -> {
                            // Only key-down Enter is consumed; other keys return false so normal
                            // editing, including delete, still works.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    checkRecordAudioPermission();
                                    return true;
                                }
                            }
                            return false;
                        });
                    } else {
                        pinCodeList_et.get(nextPosition).requestFocus();
                    }
                }
            });
        }


        // The submit button starts the same permission chain as Enter.
        submit_btn.setOnClickListener(v -> checkRecordAudioPermission());

        endSession_btn.setOnClickListener(v -> finishSession());
    }

    /**
     * Request codes that tell the two permission prompts apart in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_RECORD_AUDIO = 1, MY_PERMISSIONS_CAMERA = 2;

    /**
     * Hides the keyboard first, then asks for microphone access; if access is already granted it
     * goes straight to the camera check.
     */
    private void checkRecordAudioPermission() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_RECORD_AUDIO);
        } else {
            checkCameraPermission();
        }
    }

    /**
     * Second step of the chain: camera permission, then verifyPincode once it is granted.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_CAMERA);
        } else {
            verifyPincode();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each granted result continues the chain at the next step; a denial or an empty result
        // array stops it with no message, and the user must submit again.
        switch (requestCode) {
            case MY_PERMISSIONS_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkCameraPermission();
                }
            }
            break;

            case MY_PERMISSIONS_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    verifyPincode();
                }
                break;
        }
    }


    /**
     * Stops any rendering, shows the PIN form and asks the singleton for a new session, so a later
     * verifyPincode has a session to use.
     */
    public void showMainLayout() {
        if (RescueLensManager.getInstance().cameraStreamingExtension != null) {
            RescueLensManager.getInstance().cameraStreamingExtension.stopRendering();
        }
        stream_lt.setVisibility(View.GONE);
        main_lt.setVisibility(View.VISIBLE);
        RescueLensManager.getInstance().createSession();
    }

    /**
     * Does nothing when the singleton has no session. Otherwise it fetches the camera extension,
     * joins the texts of the six boxes and checks the length: 0 shows an enter-PIN toast, 1 to 5
     * an invalid-PIN toast, and 6 or more starts the session and switches to the stream layout.
     * Example: boxes holding 1,2,3,4,5 and an empty sixth give "12345", length 5, so the invalid
     * toast shows.
     */
    void verifyPincode() {
            if (RescueLensManager.getInstance().session != null) {
                RescueLensManager.getInstance().cameraStreamingExtension = RescueLensManager.getInstance().session.getExtension(CameraStreamingExtension.class);
                String pincode = "";
                for (EditText et : pinCodeList_et) {
                    pincode += et.getText();
                }

                if (pincode.length() == 0) {
                    Toast.makeText(this, "Please, enter the pin code", Toast.LENGTH_LONG).show();

                } else if (pincode.length() < 6) {
                    Toast.makeText(this, "Please, enter a valid pin code", Toast.LENGTH_LONG).show();
                } else {
                    // The language is passed as stored, and an absent key yields an empty string.
                    String language = prefs.getString("lang", "");
                    RescueLensManager.getInstance().startSession(language, pincode, connectionStatus_tv, connectionStatus_btn, endSession_btn, this);
                    showStreamLayout();
                }
            }


    }

    /**
     * Registers this screen's callback with the manager and swaps layouts. When the manager still
     * holds status views from an earlier screen, it copies their texts and the disconnect listener
     * onto this screen's views and points the handler at them. It then renders the camera stream
     * into stream_csv.
     */
    void showStreamLayout() {
        RescueLensManager.iVideoSupport = iVideoSupport;
        main_lt.setVisibility(View.GONE);
        stream_lt.setVisibility(View.VISIBLE);
        if (RescueLensManager.getInstance().connectionStatus_btn != null && RescueLensManager.getInstance().connectionStatus_tv != null) {
            connectionStatus_tv.setText(RescueLensManager.getInstance().connectionStatus_tv.getText());
            connectionStatus_btn.setText(RescueLensManager.getInstance().connectionStatus_btn.getText());
            connectionStatus_btn.setOnClickListener(RescueLensManager.disconnectListener);
            RescueLensManager.getInstance().rescueLensHandler.connectionStatus_tv = connectionStatus_tv;
            RescueLensManager.getInstance().rescueLensHandler.connectionMng_btn = connectionStatus_btn;
        }
        RescueLensManager.getInstance().cameraStreamingExtension.startRendering(stream_csv);
    }

    /**
     * Works like showStreamLayout but for a session that is already running: it always rebinds the
     * handler's status views, end-session button and activity reference to this instance.
     */
    void continueStreamLayout() {
        RescueLensManager.iVideoSupport = iVideoSupport;
        main_lt.setVisibility(View.GONE);
        stream_lt.setVisibility(View.VISIBLE);
        if (RescueLensManager.getInstance().connectionStatus_btn != null && RescueLensManager.getInstance().connectionStatus_tv != null) {
            connectionStatus_tv.setText(RescueLensManager.getInstance().connectionStatus_tv.getText());
            connectionStatus_btn.setText(RescueLensManager.getInstance().connectionStatus_btn.getText());
            connectionStatus_btn.setOnClickListener(RescueLensManager.disconnectListener);
        }
        // The running session's events now update this screen's views.
        RescueLensManager.getInstance().rescueLensHandler.connectionStatus_tv = connectionStatus_tv;
        RescueLensManager.getInstance().rescueLensHandler.connectionMng_btn = connectionStatus_btn;
        RescueLensManager.getInstance().rescueLensHandler.endSession_btn = endSession_btn;
        RescueLensManager.getInstance().rescueLensHandler.vsa = this;
        // Rendering is stopped and then started again so that it targets this screen's stream_csv.
        RescueLensManager.getInstance().cameraStreamingExtension.stopRendering();
        RescueLensManager.getInstance().cameraStreamingExtension.startRendering(stream_csv);
    }

    /**
     * Ends the session in the manager first, then leaves through confirmBackPressed.
     */
    private void finishSession() {
        RescueLensManager.getInstance().finishRescueLensSession();
        confirmBackPressed();
    }

    /**
     * @see Activity#onBackPressed()
     */
    private void confirmBackPressed() {

        // Stops rendering, then stores this screen's status views in the singleton, where
        // showStreamLayout and continueStreamLayout read them back to restore the status text.
        if (RescueLensManager.getInstance().cameraStreamingExtension != null) {
            RescueLensManager.getInstance().cameraStreamingExtension.stopRendering();
        }
        RescueLensManager.getInstance().connectionStatus_tv = connectionStatus_tv;
        RescueLensManager.getInstance().connectionStatus_btn = connectionStatus_btn;

        // Calls the base back handling directly.
        super.onBackPressed();
    }

    /**
     * Public entry that resets to the PIN form and creates a new session.
     */
    public void reLaunchAtPincodeError() {
        showMainLayout();
    }

    private Context mContext;

    /**
     * Filled once in initComponents; index order matches the on-screen boxes.
     */
    private List<EditText> pinCodeList_et = new ArrayList<>();

    private SharedPreferences prefs;

    //------------ KEYBOARD CONFIG ---------------
    public void setupKeyboard(View view) {
        // Walks the view tree recursively. Each view that is not an EditText hides the keyboard on
        // touch and returns false, so the touch still reaches that view. Each ViewGroup is
        // descended into, so nested children get the same listener.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(VideoSupportActivity.this);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View liveView = ((ViewGroup) view).getChildAt(i);
                setupKeyboard(liveView);
            }
        }
    }

    /**
     * Hides the keyboard for whichever view holds focus, and does nothing when the service is
     * missing or no view is focused.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && activity.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
