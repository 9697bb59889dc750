/*
 * Lets the user pick a VOICE subject from the app-wide services table and places a phone call to
 * an access number obtained from that subject's own call server. The OK button passes two runtime
 * permission checks, READ_PHONE_STATE in the click handler and CALL_PHONE inside call(), and
 * onRequestPermissionsResult re-enters call() when a grant comes back. call() then sends an
 * immediate-call request. On success it dials the returned number and records a successful history
 * entry; on failure it shows an error toast and records a failed one. Back and Cancel both return
 * to MainActivity.
 */
package net.drarimex.northrop.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.ArrayList;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.model.ImmediateCallback;
import net.drarimex.northrop.model.ServiceDefinition;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.NoDefaultSpinner;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallActivity extends BaseActivity {

    private Button okBtn, cancelBtn;
    private NoDefaultSpinner spinner;
    private SharedPreferences prefs;
    private List<ServiceDefinition> subjects = new ArrayList<>();
    private List<String> subjectsTxt;
    private TextView tv_toolbar_title, tv_talkText;
    /**
     * Request codes that route permission results in onRequestPermissionsResult; GO_TO_CALL only
     * tags the dial intent passed to startActivityForResult.
     */
    private final int PHONE_STATUS_REQUEST = 101;
    private final int GO_TO_CALL = 103;
    private final int CALL_PHONE_REQUEST = 200;
    private final int READ_PHONE_STATE_REQUEST = 102;
    /**
     * Set after the first CALL_PHONE result re-enters call(), so later results for that request
     * code in this activity instance are ignored.
     */
    boolean receivedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        // prefs must be loaded before initComponents and initServices, because both read
        // translated labels from it.
        prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

        Iconify.with(new FontAwesomeModule());
        initComponents();
        initListeners();
        initServices();
    }

    private void initComponents() {
        spinner = findViewById(R.id.call_spinner);
        okBtn = findViewById(R.id.btn_call_ok);
        cancelBtn = findViewById(R.id.btn_call_cancel);
        tv_talkText = findViewById(R.id.call_title);
        tv_toolbar_title = findViewById(R.id.toolbar_title);
        tv_toolbar_title.setText(Utils.getTranslation("Callagent", prefs));
    }

    /**
     * This method initialize subjects into the spinner
     */
    private void initServices() {
        // Without a loaded services table the user is sent back to login instead of being shown an
        // empty picker.
        if (App._instance.servicesTable != null) {
            subjects = App._instance.servicesTable.getSubjects("VOICE");
            // call() indexes subjects with the spinner position, so subjectsTxt must hold one
            // entry per subject, in the same order.
            subjectsTxt = ServicesTable.toSubjectsTxt(subjects, "VOICE");
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(this, R.layout.spinner_item,
                            subjectsTxt);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(adapter);
            spinner.setPrompt(Utils.getTranslation("Chooseasubject", prefs));
            // With exactly one subject, it is preselected and the spinner is disabled and stripped
            // of its background, so it reads as a fixed label; with more, the user must choose.
            if (subjectsTxt.size() == 1) {
                spinner.setSelection(0);
                spinner.setEnabled(false);
                spinner.setBackground(null);
            }else{
                spinner.setEnabled(true);
            }
            tv_talkText.setText(Utils.getTranslation("Iwanttotalkabout", prefs));
            okBtn.setText(Utils.getTranslation("Ok", prefs));
            cancelBtn.setText(Utils.getTranslation("Cancel", prefs));
        } else {
            Utils.resetToLogin(this);
        }
    }

    private void initListeners() {

        /**
         * When user clicks on Ok button
         */
        okBtn.setOnClickListener(view -> {
            // When READ_PHONE_STATE is missing, the request's result returns under
            // READ_PHONE_STATE_REQUEST, and call() runs only if it was granted; when it is
            // present, call() runs at once.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST);
                }
            }else{
                call();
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


    /**
     * This method makes the call before this we verify exists the necessary permissions
     */
    private void call() {
        int pos = spinner.getSelectedItemPosition();

        // -1 means no subject selected
        if (pos != -1) {
            // On API 23 and above the CALL_PHONE request is made and this pass stops, since the
            // result re-enters call(). On older versions the method simply returns.
            if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                String permissions[] = {Manifest.permission.CALL_PHONE};
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermissions(permissions, CALL_PHONE_REQUEST);
                }
                return;
            }

            // progress comes from BaseActivity and is dismissed in both callback branches, so
            // every request that shows it also closes it.
            progress.show();
            // pos indexes subjects directly and depends on the ordering set up in initServices.
            final ServiceDefinition service = subjects.get(pos);
            Callback cb = new Callback<ImmediateCallback>() {

                @Override
                public void success(ImmediateCallback ic, Response response) {
                    progress.dismiss();
                    String access_number = ic.get_access_number();
                    // The returned number is prepared for dialing. A leading "000" is dropped, so
                    // "000123" becomes "123"; any other number gets a plus prefix, so "33123"
                    // becomes "+33123".
                    if (access_number.startsWith("000"))
                        access_number = access_number.substring(3);
                    else
                        access_number = "+" + access_number;

                    final Uri uri = Uri.parse("tel:" + access_number);
                    final Intent i = new Intent(Intent.ACTION_CALL, uri);


                    // CALL_PHONE is checked again because ACTION_CALL dials directly and needs it,
                    // and the permission can change while the request is in flight.
                    if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(i, GO_TO_CALL);
                        RestClient restClient = new RestClient();
                        // The history entry is posted after dialing starts, with flag "1", the
                        // callback id and the raw access number rather than the prepared one; its
                        // callback ignores the outcome.
                        restClient.getApiService().addHistoryOneContact("AddHistoryOneContact",
                                Utils.decrypt(prefs.getString("token", "")), ic.get_id(),
                                "1", App._instance.company, service.getR_Language(),
                                Utils.decrypt(prefs.getString("phoneNumber", "")),
                                Utils.decrypt(prefs.getString("email", "")),
                                "talk", service.getDisplayName(), ic.get_access_number(), "",
                                Utils.getCurrentTime(), Utils.decrypt(prefs.getString("location", "")),
                                Utils.getCurrentTime(), new Callback<Response>() {
                                    @Override
                                    public void success(Response response, Response response2) {
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                    }
                                });
                    } else {
                        ToastCV.makeDarkAndShow(CallActivity.this,
                                Utils.getTranslation("Pleaseallowapptomakephonecallinyoursettings", prefs));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    progress.dismiss();
                    // The toast tells a server error apart from poor connectivity by checking the
                    // network when the failure arrives.
                    if (Utils.isNetworkConnected(getApplicationContext())) {
                        ToastCV.makeDarkAndShow(CallActivity.this, R.string.error);

                    } else {
                        ToastCV.makeDarkAndShow(CallActivity.this, R.string.error_poor_connectivity);
                    }

                    RestClient restClient = new RestClient();
                    // A failed attempt is still recorded, with flag "0" and an empty id and access
                    // number, and its outcome is ignored as well.
                    restClient.getApiService().addHistoryOneContact("AddHistoryOneContact",
                            Utils.decrypt(prefs.getString("token", "")), "", "0", App._instance.company,
                            service.getR_Language(), Utils.decrypt(prefs.getString("phoneNumber", "")),
                            Utils.decrypt(prefs.getString("email", "")),
                            "talk", service.getDisplayName(), "", "", Utils.getCurrentTime(),
                            Utils.decrypt(prefs.getString("location", "")),
                            Utils.getCurrentTime(), new Callback<Response>() {
                                @Override
                                public void success(Response response, Response response2) {
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });
                }
            };

            String email = Utils.decrypt(prefs.getString("email", ""));
            String number = Utils.decrypt(prefs.getString("phoneNumber", ""));
            String ref = service.getDisplayName();
            // The base URL is built per subject by joining root, ":", port and path, so each
            // subject can be served by a different call server.
            RestClient restClient = new RestClient(service.getRoot() + ":" + service.getPort() + service.getPath());
            // The user's number is sent twice, once as stored and once with "00" prepended, and
            // the subject's display name serves as the reference.
            restClient.getApiService().immediateCall(service.getR_Customer(), service.getR_ServiceFamily(),
                    service.getR_service(), service.getR_Language(), App._instance.R_MOBILE, App._instance.R_MOBILE_OS,
                    App._instance.R_MOBILE_OS_V, App._instance.R_MOBILE_APP_V,
                    service.getGMS_Resource_Group(), service.getGVP_ROUTINGPREFIX(), number, "00" + number,
                    email, ref, "", cb);
            // Retrofit delivers cb asynchronously, so this toast appears right after the request
            // is queued and before either callback runs.
            ToastCV.makeDarkAndShow(this, Utils.getTranslation("Dialingnumberpleasewait", prefs));

        } else {
            // Reached when no subject is selected; nothing is requested.
            ToastCV.makeDarkAndShow(this, Utils.getTranslation("Pleaseselectasubject", prefs));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /**
         * When user grant any permission
         */
        switch (requestCode) {

            case PHONE_STATUS_REQUEST:
                // Only index 0 is read, since each request here asks for a single permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call();
                }
                break;

            case READ_PHONE_STATE_REQUEST:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call();

                }
                break;

            case CALL_PHONE_REQUEST:
                // A CALL_PHONE result re-enters call() whether or not the permission was granted.
                // If it is still missing, call() asks again, and receivedOnce stops that chain
                // after the first pass. A result whose first permission is coarse location is
                // skipped.
                if(!receivedOnce) {
                    if (!permissions[0].contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        call();
                        receivedOnce = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and finishes this screen rather than popping the back
        // stack; the Cancel button routes through here too.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
