/*
 * Shows one history record, passed in the Intent under the key history, and lets the user
 * reschedule or cancel a pending callback or tech bar booking. onCreate reads the record. initData
 * then fills the labels, works out the displayed time range from the action type and decides
 * whether the action buttons appear. Cancelling first calls the cancel endpoint on its own base
 * URL. Only after that succeeds does it update the record through the default client, closing the
 * screen once both calls succeed. The lower-cased action type drives the titles, button visibility
 * and slot length.
 */
package net.drarimex.northrop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryDetailActivity extends BaseActivity {

    /**
     * Separate base URL for the cancel call only; the history update goes through the default
     * RestClient.
     */
    private static final String CANCEL_URL = "https://www.helpdesk-portal.example/api/genesys/cancelACallback";

    private History history;
    private TextView toolbar_title;
    private LinearLayout ll_requested_on;
    private LinearLayout ll_buttons;
    private Button btn_edit;
    private Button btn_cancel;
    private TextView tv_subject, tv_location, tv_date, tv_time, tv_phone, tv_requested, tv_requested_on;
    private Context mContext;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);

        mContext = this;
        prefs = getSharedPreferences("northrop", MODE_PRIVATE);

        history = (History) getIntent().getSerializableExtra("history");

        initComponents();
        initListeners();
        initData();
    }

    private void initComponents() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);

        ll_requested_on = findViewById(R.id.ll_requested_on);
        ll_buttons = findViewById(R.id.ll_buttons);
        btn_edit = findViewById(R.id.btn_history_edit);
        btn_cancel = findViewById(R.id.btn_history_cancel);
        tv_subject = findViewById(R.id.tv_subject);
        tv_location = findViewById(R.id.tv_location);
        tv_date = findViewById(R.id.tv_date_info);
        tv_time = findViewById(R.id.tv_time_info);
        tv_phone = findViewById(R.id.tv_phone_info);
        tv_requested = findViewById(R.id.tv_date_requested);
        tv_requested_on = findViewById(R.id.tv_requested_on);
    }

    private void initListeners() {
        btn_cancel.setOnClickListener(view -> {

            String alertMessage = "";
            // The confirmation text depends on the action type; any type other than callback or
            // techbar gets an empty message.
            if (history.getActionType().toLowerCase().equals("callback")) {
                alertMessage = Utils.getTranslation("Doyoureallywanttocancelthecall", prefs);
            } else if (history.getActionType().toLowerCase().equals("techbar")) {
                alertMessage = Utils.getTranslation("DoYouReallyWantToCancelTheAppointment", prefs);
            }

            new AlertDialog.Builder(this)
                    .setTitle(Utils.getTranslation("Alert", prefs))
                    .setMessage(alertMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(Utils.getTranslation("Yes", prefs), (dialogInterface, i) -> cancelRequest())
                    .setPositiveButton(Utils.getTranslation("No", prefs), null).show();

        });

        btn_edit.setOnClickListener(view -> {
            // Only callback records open the request form, with the record and its type attached;
            // other types ignore the tap.
            if (history.getActionType().toLowerCase().equals("callback")) {
                Intent serviceForm = new Intent(mContext, RequestCallActivity.class);
                serviceForm.putExtra("history", history);
                serviceForm.putExtra("serviceType", history.getActionType());
                startActivity(serviceForm);
            }
        });
    }

    private void initData() {

        // This label check ignores case, while the button check further down compares the exact
        // upper-case status.
        if (history.getStatus().equalsIgnoreCase("CANCELLED")) {
            tv_requested_on.setText(Utils.getTranslation("Cancelledon", prefs));
        } else {
            tv_requested_on.setText(Utils.getTranslation("Requestedon", prefs));
        }

        btn_edit.setText(Utils.getTranslation("Reschedule", prefs));
        btn_cancel.setText(Utils.getTranslation("Cancel", prefs));

        if (history != null) {
            tv_subject.setText(history.getSubject());
            tv_location.setText(history.getLocation());

            String requestedDatetime = history.getRequestDateTime();

            // date keeps the machine layout for slicing and parsing. visibleDate is the display
            // form, cut to 13 characters: with a three-letter month this keeps month, day, year
            // and the following space.
            String date = Utils.convertDateStringToFormatFromUTC(requestedDatetime,
                    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
            String visibleDate = Utils.convertDateStringToFormatFromUTC(requestedDatetime,
                    "yyyy-MM-dd HH:mm:ss", "MMM dd. yyyy HH:mm:ss").substring(0, 13);

            // In the 19-character yyyy-MM-dd HH:mm:ss string, indexes 11 to 16 hold HH:mm, so the
            // seconds are dropped.
            String time = date.substring(11, date.length() - 3);

            // Parses the converted start time so the slot length can be added, then prints it in
            // the same layout.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getDefault());

            String actionType = history.getActionType().toLowerCase();

            if (actionType.equals("callback") || actionType.equals("techbar")) {
                ll_requested_on.setVisibility(View.VISIBLE);

                // The raw request time is compared as text with this value, so the order follows
                // time only when both share a zero-padded, year-first layout. A status of
                // CANCELLED or 0 hides the buttons regardless of time.
                String currentDate = Utils.getCurrentTime();

                // Only pending requests scheduled in the future can be rescheduled or cancelled
                if (history.getStatus().equals("CANCELLED") || history.getStatus().equals("0") ||
                        history.getRequestDateTime().compareTo(currentDate) <= 0 ) {
                    ll_buttons.setVisibility(View.GONE);
                } else {
                    ll_buttons.setVisibility(View.VISIBLE);
                }

                if (actionType.equals("callback")) {
                    toolbar_title.setText(Utils.getTranslation("Requestacall", prefs));
                } else {
                    toolbar_title.setText(Utils.getTranslation("ScheduleWithTechBar", prefs));
                }

                try {
                    Date outputDate = formatter.parse(date);
                    // Slot length is 15 minutes for a callback and 30 for tech bar. For a callback
                    // starting at 10:50, 15 * 60 * 1000 = 900000 ms is added, giving 10:50 -
                    // 11:05.
                    int minutes = 15;
                    if (history.getActionType().toLowerCase().equals("techbar")) {
                        minutes = 30;
                    }
                    outputDate.setTime(outputDate.getTime() + minutes * 60 * 1000);
                    // Sliced with the start string's length, which fits because both strings share
                    // one layout.
                    String endTime = formatter.format(outputDate).substring(11, date.length() - 3);
                    tv_time.setText(time + " - " + endTime);
                } catch (ParseException e) {
                    // If parsing fails, the time label stays empty while the rest of the screen is
                    // still filled.
                    e.printStackTrace();
                }

            } else if (actionType.equalsIgnoreCase("chat")) {
                // Chat and every other type show only the start time, with no requested-on row and
                // no buttons.
                toolbar_title.setText(Utils.getTranslation("Chatwithanagent", prefs));
                ll_requested_on.setVisibility(View.GONE);
                ll_buttons.setVisibility(View.GONE);
                tv_time.setText(time);
            } else {
                toolbar_title.setText(Utils.getTranslation("Talkwithanagent", prefs));
                ll_requested_on.setVisibility(View.GONE);
                ll_buttons.setVisibility(View.GONE);
                tv_time.setText(time);
            }

            tv_date.setText(Utils.firstLetterToUpper(visibleDate));
            // The target is shown with a plus sign in front.
            tv_phone.setText("+" + history.getTarget());

            // The device time is used when present; an empty one falls back to the request time,
            // and either is formatted the same way.
            String requestedAt = history.getDeviceDatetime().isEmpty() ? history.getRequestDateTime() : history.getDeviceDatetime();
            String requestedOn = Utils.convertDateStringToFormatFromUTC(requestedAt, "yyyy-MM-dd HH:mm:ss",
                    "MMM dd. yyyy HH:mm a");

            tv_requested.setText(" " + Utils.firstLetterToUpper(requestedOn));
        }
    }

    private void cancelRequest() {
        // The dialog stays up during the cancel call and is dismissed on either outcome of it,
        // before the follow-up update starts.
        progress.show();

        // Built on CANCEL_URL; the follow-up update creates its own client on the default base
        // URL.
        RestClient restClient = new RestClient(CANCEL_URL);

        restClient.getApiService().cancelCallback(
                Utils.decrypt(prefs.getString("email", "")),
                Utils.decrypt(prefs.getString("token", "")),
                history.getGenesysRequestID(), new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        ToastCV.makeDarkAndShow(mContext, Utils.getTranslation("Yourservicerequestisnowcancelled", prefs));
                        progress.dismiss();

                        RestClient restClient = new RestClient();

                        // Hiding the buttons right away stops a second cancel tap while the record
                        // update is still running.
                        findViewById(R.id.ll_buttons).setVisibility(View.GONE);

                        // Marks the history record CANCELLED, with a timestamp formatted with a
                        // literal Z. The screen closes only when this succeeds; on failure it
                        // stays open with the buttons hidden and shows the generic error.
                        restClient.getApiService().updateHistoryOneContact("UpdateHistoryOneContact",
                                Utils.decrypt(prefs.getString("token", "")), App._instance.company,
                                Utils.decrypt(prefs.getString("phoneNumber", "")),
                                Utils.decrypt(prefs.getString("email", "")), history.getId(), "CANCELLED",
                                history.getRequestDateTime(), history.getLocation(), Utils.getCurrentTimeWithFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), new Callback<Response>() {
                                    @Override
                                    public void success(Response response, Response response2) {
                                        finish();
                                    }

                                    @Override
                                    public void failure(RetrofitError errorRetrofit) {
                                        Utils.displayErrorGeneric(mContext);
                                    }
                                });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // This toast always appears on a cancel failure, followed by the network
                        // error when the device is offline or the generic error otherwise.
                        ToastCV.makeDarkAndShow(mContext, "Genesys Cloud error");
                        if (!Utils.isNetworkConnected(mContext)){
                            Utils.displayErrorNetwork(mContext);
                        }
                        else {
                            Utils.displayErrorGeneric(mContext);
                        }
                        progress.dismiss();
                    }
                });
    }
}
