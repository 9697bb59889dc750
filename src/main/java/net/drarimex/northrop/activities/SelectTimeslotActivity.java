/*
 * Shows the offered callback slots as a list and books the one the user picks. onCreate reads the
 * slot strings and an optional phone from the launching Intent; requestCall later reads the
 * service, the service type and an optional history record from it, and takes decrypted user
 * details from the "northrop" SharedPreferences. modifyButton records the chosen position, and the
 * request button passes it to requestCall. requestCall schedules the callback at the service's own
 * endpoint and, once that succeeds, creates or edits the callback at a second endpoint and writes
 * a history record. With no history extra a new callback is created; with one, the existing
 * request is moved to the new slot.
 */
package net.drarimex.northrop.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.adapters.SelectTimeslotAdapter;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.model.RequestCallback;
import net.drarimex.northrop.model.SelectTimeslot;
import net.drarimex.northrop.model.ServiceDefinition;
import net.drarimex.northrop.pojos.CreateCallbackResponse;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectTimeslotActivity extends BaseActivity {

    /**
     * Passed to setResult as the result code (100), not as a request code, so the caller sees 100
     * in onActivityResult rather than RESULT_OK.
     */
    private final int SELECT_TIMESLOT_TAG = 100;

    private Context mContext;

    private SharedPreferences prefs;

    /**
     * Parsed slots handed to the adapter, one per entry of datesStr and in the same order.
     */
    private ArrayList<SelectTimeslot> dates;
    /**
     * Display strings from the "array" extra; every entry must contain a '*', because initData
     * reads array[1] unconditionally.
     */
    private String[] datesStr;
    private ArrayList<String> datesAux;
    /**
     * Dates sent to the servers, from the "dates" extra; requestCall looks one up by list
     * position, so this list must be index-aligned with datesStr.
     */
    private ArrayList<String> datesString;

    private SelectTimeslotAdapter adapter;

    /**
     * Number used for the callback when no history record is passed: the "phoneNumber" extra, or
     * else the decrypted stored number.
     */
    private String phone;

    private TextView toolbar_title;
    private TextView tv_callback_title;

    /**
     * Refreshed from Utils.isNetworkConnected right before each check rather than cached once.
     */
    private boolean isConnection;

    /**
     * Fixed endpoint for the second-stage create call after scheduleCallback succeeds;
     * EDIT_GENESYS_URL plays the same role when a history record is being rescheduled.
     */
    private final String GENESYS_URL = "https://www.callback-portal.example/api/genesys/createACallBack";
    private final String EDIT_GENESYS_URL = "https://www.callback-portal.example/api/genesys/editACallBack";

    /**
     * -1 means no slot is chosen; the request button ignores taps while it holds -1.
     */
    private int positionSelected = -1;

    //Views
    private Button btn_request;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_timeslot);
        // Kept so the anonymous callbacks below can pass the activity wherever a Context is
        // needed.
        mContext = this;

        // Profile values read from these preferences are passed through Utils.decrypt before use;
        // translations are also looked up through them.
        prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

        dates = new ArrayList<SelectTimeslot>();
        datesStr = getIntent().getStringArrayExtra("array");
        datesAux = getIntent().getStringArrayListExtra("arrayAux");
        datesString = getIntent().getStringArrayListExtra("dates");

        phone = getIntent().getStringExtra("phoneNumber");
        // An absent or empty extra falls back to the stored number, and the default "" is passed
        // to Utils.decrypt when nothing is stored.
        if (phone == null || phone.isEmpty()) {
            phone = Utils.decrypt(prefs.getString("phoneNumber", ""));
        }

        // Order matters: initListeners and initData use the views found by initComponents, and
        // initData needs prefs and datesStr, which are set above.
        initComponents();
        initListeners();
        initData();
    }

    private void initComponents() {
        listView = findViewById(R.id.lv_dates);
        btn_request = findViewById(R.id.btn_request_callback);
        toolbar_title = findViewById(R.id.toolbar_title);
        tv_callback_title = findViewById(R.id.tv_callback_title);
    }

    private void initListeners() {

        // Nothing is sent until modifyButton has stored a position; the progress indicator shown
        // here is dismissed inside requestCall's callbacks.
        btn_request.setOnClickListener(v -> {
            isConnection = Utils.isNetworkConnected(mContext);
            if (positionSelected != -1) {
                progress.show();
                requestCall(positionSelected);
            }
        });
    }

    private void initData() {
        // Labels come from the translation lookup through prefs rather than from string resources.
        toolbar_title.setText(Utils.getTranslation("Selecttimeslot", prefs));
        tv_callback_title.setText(Utils.getTranslation("Pleaseselectatimeslot", prefs));
        btn_request.setText(Utils.getTranslation("Confirm", prefs));

        // Each entry has the form "day*time"
        for (String entry : datesStr) {
            // '*' is a regex metacharacter, hence the escape; "Mon 3*10:00" yields day "Mon 3" and
            // time "10:00", and anything after a second '*' is dropped.
            String[] array = entry.split("\\*");
            SelectTimeslot selectTimeslot = new SelectTimeslot();
            selectTimeslot.setDay(array[0]);
            selectTimeslot.setTime(array[1]);
            // Every slot starts unchecked, so no position is recorded until modifyButton is
            // called.
            selectTimeslot.setChecked(false);
            dates.add(selectTimeslot);
        }

        adapter = new SelectTimeslotAdapter(this, dates);
        listView.setAdapter(adapter);
    }

    /**
     * Public, so it can be called from outside this class. value is stored even when active is
     * false, so a caller must pass -1 to block requests; active only switches the button between
     * the blue look and the gray one.
     */
    public void modifyButton(boolean active, int value) {
        positionSelected = value;
        if (active) {
            btn_request.setBackground(getResDrawable(R.drawable.border_rounded_blue));
            btn_request.setTextColor(getResColor(R.color.white));
        } else {
            btn_request.setBackground(getResDrawable(R.drawable.border_rounded_gray));
            btn_request.setTextColor(getResColor(R.color.gray6));
        }
    }

    /**
     * value is the list position and picks reqDate from datesString. Each network step is started
     * inside the previous step's success callback, so the order is always scheduleCallback, then
     * create or edit, then the history write.
     */
    private void requestCall(final int value) {

        final String firstName = Utils.decrypt(prefs.getString("firstName", ""));
        final String lastName = Utils.decrypt(prefs.getString("lastName", ""));
        final String email = Utils.decrypt(prefs.getString("email", ""));
        // A non-null history record selects the reschedule branch and supplies the phone, email,
        // subject and request id used for the edit.
        final History history = (History) getIntent().getSerializableExtra("history");
        final String serviceType = getIntent().getStringExtra("serviceType");
        final ServiceDefinition selectedService = (ServiceDefinition) getIntent().getSerializableExtra("selectedService");
        final String reqDate = datesString.get(value);

        try {
            // Success handler for the new-request branch only; the history branch builds its own
            // inline callback. Retrofit 1 delivers these callbacks on the Android main thread, so
            // they can update views and call finish directly.
            Callback callback = new Callback<RequestCallback>() {
                @Override
                public void success(RequestCallback requestCallback, Response response) {

                    // Second stage: with the schedule accepted, a callback is created at
                    // GENESYS_URL for the same reqDate and the selected service's queue and script
                    // ids.
                    RestClient restClient = new RestClient(GENESYS_URL);
                    restClient.getApiService().createACallback(Utils.decrypt(prefs.getString("email", "")),
                            Utils.decrypt(prefs.getString("phoneNumber", "")),
                            Utils.decrypt(prefs.getString("token", "")),
                            reqDate,
                            selectedService.getGC_QueueID(),
                            selectedService.getGC_ScriptID(), new Callback<CreateCallbackResponse>() {
                                @Override
                                public void success(CreateCallbackResponse createCallbackResponse, Response response) {
                                    progress.dismiss();
                                    ToastCV.makeDarkAndShow(mContext,
                                            Utils.getTranslation("Youwillreceiveacallfromtheagent",
                                                    prefs));
                                    // The conversation id from the create response is recorded as
                                    // the request id with status "1"; the failure path records ""
                                    // with status "0".
                                    String requestID = createCallbackResponse.getPayload().getConversation().getId();
                                    RestClient historyClient = new RestClient();
                                    // Both handlers of this history call are empty, and the screen
                                    // finishes right after it is queued without waiting for the
                                    // reply.
                                    historyClient.getApiService().addHistoryOneContact("AddHistoryOneContact",
                                            Utils.decrypt(prefs.getString("token", "")),
                                            requestID,
                                            "1",
                                            App._instance.company,
                                            selectedService.getR_Language(),
                                            Utils.decrypt(prefs.getString("phoneNumber", "")),
                                            Utils.decrypt(prefs.getString("email", "")),
                                            serviceType.toLowerCase(),
                                            selectedService.getDisplayName(),
                                            phone,
                                            selectedService.getRoot() + ":" + selectedService.getPort() + selectedService.getPath(),
                                            reqDate,
                                            Utils.decrypt(prefs.getString("location", "")),
                                            Utils.getCurrentTimeWithFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), new Callback<retrofit.client.Response>() {
                                                @Override
                                                public void success(Response s, retrofit.client.Response response) {
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {

                                                }
                                            });

                                    // The result is set here and in the create failure below, so
                                    // once scheduling succeeds the caller always receives "done" =
                                    // true.
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("done", true);
                                    setResult(SELECT_TIMESLOT_TAG, returnIntent);
                                    finish();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // A failed create still closes the screen as done, with no
                                    // error message and no history record.
                                    progress.dismiss();
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("done", true);
                                    setResult(SELECT_TIMESLOT_TAG, returnIntent);
                                    finish();
                                }
                            });
                }

                @Override
                public void failure(RetrofitError error) {
                    progress.dismiss();
                    // Rechecked now to tell a lost connection from a server error: offline shows
                    // only the network message; otherwise the generic message is shown and a
                    // failed-attempt record is written.
                    isConnection = Utils.isNetworkConnected(mContext);
                    if (!isConnection) {
                        Utils.displayErrorNetwork(mContext);
                    } else {
                        Utils.displayErrorGeneric(mContext);
                        RestClient restClient = new RestClient();
                        // Failed attempt: empty request id and endpoint, status "0". The timestamp
                        // pattern quotes 'Z', so it is written as a literal letter, not as a zone
                        // offset.
                        restClient.getApiService().addHistoryOneContact("AddHistoryOneContact",
                                Utils.decrypt(prefs.getString("token", "")),
                                "",
                                "0",
                                App._instance.company,
                                selectedService.getR_Language(),
                                Utils.decrypt(prefs.getString("phoneNumber", "")),
                                Utils.decrypt(prefs.getString("email", "")),
                                serviceType.toLowerCase(),
                                selectedService.getDisplayName(),
                                phone,
                                "",
                                reqDate,
                                Utils.decrypt(prefs.getString("location", "")),
                                Utils.getCurrentTimeWithFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                                new Callback<retrofit.client.Response>() {
                                    @Override
                                    public void success(Response s, retrofit.client.Response response) {
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                    }
                                });
                    }
                }
            };

            // null means a new callback; otherwise the record's existing booking is moved to
            // reqDate.
            if (history == null) {
                // Base URL is root + ":" + port + path from the selected service; for example "h",
                // "8080" and "/cb" give "h:8080/cb".
                RestClient restClient = new RestClient(selectedService.getRoot() + ":" + selectedService.getPort()
                        + selectedService.getPath());

                String subject = selectedService.getDisplayName();
                // The phone is sent twice: once with "00" prepended ("5551234" becomes
                // "005551234") and once as given. The description joins name, language, email,
                // subject and phone, as in "first last (en), mail, subject, phone".
                restClient.getApiService().scheduleCallback(
                        selectedService.getR_Customer(),
                        selectedService.getR_ServiceFamily(),
                        selectedService.getR_service(),
                        selectedService.getR_Language(),
                        App._instance.R_MOBILE,
                        App._instance.R_MOBILE_OS,
                        App._instance.R_MOBILE_OS_V,
                        App._instance.R_MOBILE_APP_V,
                        "00" + phone,
                        email,
                        selectedService.getGVP_ROUTINGPREFIX(),
                        phone,
                        reqDate,
                        firstName + " " + lastName + " (" + selectedService.getR_Language() + "), " + email + ", " + subject + ", " + phone,
                        subject,
                        selectedService.getGMS_Resource_Group(),
                        callback);
            } else {
                // Same schedule call, but the contact details and subject come from the history
                // record instead of the stored profile and the phone field.
                RestClient restClient = new RestClient(selectedService.getRoot() + ":" + selectedService.getPort()
                        + selectedService.getPath());
                restClient.getApiService().scheduleCallback(
                        selectedService.getR_Customer(),
                        selectedService.getR_ServiceFamily(),
                        selectedService.getR_service(),
                        selectedService.getR_Language(),
                        App._instance.R_MOBILE,
                        App._instance.R_MOBILE_OS,
                        App._instance.R_MOBILE_OS_V,
                        App._instance.R_MOBILE_APP_V,
                        "00" + history.getPhone(),
                        history.getEmail(),
                        selectedService.getGVP_ROUTINGPREFIX(),
                        history.getPhone(),
                        reqDate,
                        firstName + " " + lastName + " (" + selectedService.getR_Language() + "), " + history.getEmail() + ", " + history.getSubject() + ", " + history.getPhone(),
                        history.getSubject(),
                        selectedService.getGMS_Resource_Group(),
                        new Callback<RequestCallback>() {
                            @Override
                            public void success(RequestCallback requestCallback, Response response) {
                                // Edits the callback identified by history.getGenesysRequestID()
                                // instead of creating a new one.
                                RestClient restClient = new RestClient(EDIT_GENESYS_URL);
                                restClient.getApiService().editACallback(Utils.decrypt(prefs.getString("email", "")),
                                        Utils.decrypt(prefs.getString("phoneNumber", "")),
                                        Utils.decrypt(prefs.getString("token", "")),
                                        reqDate,
                                        selectedService.getGC_QueueID(),
                                        selectedService.getGC_ScriptID(),
                                        history.getGenesysRequestID(),
                                        new Callback<CreateCallbackResponse>() {
                                            @Override
                                            public void success(CreateCallbackResponse createCallbackResponse, Response response) {

                                                ToastCV.makeDarkAndShow(mContext,
                                                        Utils.getTranslation("Youwillreceiveacallfromtheagent",
                                                                prefs));

                                                RestClient historyClient = new RestClient();
                                                // Unlike the create branch, the screen waits for
                                                // this history update and finishes on either
                                                // outcome, so the progress indicator stays up until
                                                // it answers.
                                                historyClient.getApiService().updateHistoryOneContact("UpdateHistoryOneContact",
                                                        Utils.decrypt(prefs.getString("token", "")),
                                                        App._instance.company,
                                                        history.getPhone(),
                                                        history.getEmail(),
                                                        history.getId(),
                                                        "SUCCESS",
                                                        reqDate,
                                                        history.getLocation(),
                                                        Utils.getCurrentTimeWithFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), new Callback<retrofit.client.Response>() {
                                                            @Override
                                                            public void success(Response s, retrofit.client.Response response) {
                                                                progress.dismiss();
                                                                Intent returnIntent = new Intent();
                                                                returnIntent.putExtra("done", true);
                                                                setResult(SELECT_TIMESLOT_TAG, returnIntent);
                                                                finish();
                                                            }

                                                            @Override
                                                            public void failure(RetrofitError error) {
                                                                progress.dismiss();
                                                                Intent returnIntent = new Intent();
                                                                returnIntent.putExtra("done", true);
                                                                setResult(SELECT_TIMESLOT_TAG, returnIntent);
                                                                finish();
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                // An edit failure only shows an error and keeps the
                                                // screen open with the selection unchanged; no
                                                // history record is written.
                                                progress.dismiss();
                                                isConnection = Utils.isNetworkConnected(mContext);
                                                if (!isConnection) {
                                                    Utils.displayErrorNetwork(mContext);
                                                } else {
                                                    Utils.displayErrorGeneric(mContext);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Same handling as the new-request failure, including the "0"
                                // record, which uses the stored profile and the phone field rather
                                // than the history record's details.
                                progress.dismiss();
                                isConnection = Utils.isNetworkConnected(mContext);
                                if (!isConnection) {
                                    Utils.displayErrorNetwork(mContext);
                                } else {
                                    Utils.displayErrorGeneric(mContext);
                                    RestClient restClient = new RestClient();
                                    restClient.getApiService().addHistoryOneContact("AddHistoryOneContact",
                                            Utils.decrypt(prefs.getString("token", "")),
                                            "",
                                            "0",
                                            App._instance.company,
                                            selectedService.getR_Language(),
                                            Utils.decrypt(prefs.getString("phoneNumber", "")),
                                            Utils.decrypt(prefs.getString("email", "")),
                                            serviceType.toLowerCase(),
                                            selectedService.getDisplayName(),
                                            phone,
                                            "",
                                            reqDate,
                                            Utils.decrypt(prefs.getString("location", "")),
                                            Utils.getCurrentTimeWithFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                                            new Callback<retrofit.client.Response>() {
                                                @Override
                                                public void success(Response s, retrofit.client.Response response) {
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                }
                                            });
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // Only exceptions thrown while the requests are built and queued land here, for
            // example from a missing selectedService; later network failures arrive through the
            // failure methods instead.
            e.printStackTrace();
        }
    }
}
