/*
 * Schedules a callback: the screen gathers a subject, a day, a start and end time and a phone
 * number, then asks the chosen service for free timeslots in that window. Setup in onCreate reads
 * an optional History (rescheduling) or a serviceType from the intent, fills the subject spinner
 * from App._instance.servicesTable, and seeds the shared yearOn/monthOn/dayOn and
 * hourFrom/minFrom/hourTo/minTo fields. The date dialog, week calendar and time pickers rewrite
 * those fields, and okClicked reads them only when the user confirms. okClicked turns them into
 * UTC strings and calls getTimetables. If slots come back it hands them to SelectTimeslotActivity;
 * otherwise it queries the following three days and reports the first free slot. onActivityResult
 * returns to MainActivity once the timeslot screen reports it is done.
 */
package net.drarimex.northrop.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.hbb20.CountryCodePicker;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.model.ServiceDefinition;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.NoDefaultSpinner;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.ui.weekcalendar.WeekCalendar;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestCallActivity extends BaseActivity {

    /**
     * Set only by okClicked, from a fresh network check made each time the user confirms.
     */
    private boolean isConnection;

    private RadioButton defaultNbr, otherNbr;
    private WeekCalendar weekCalendar;
    private TextView timeFrom, timeTo, dateFrom, phone;
    private NoDefaultSpinner spinner;
    private EditText otherNumber;

    /**
     * Start and end of the requested window as a 24-hour hour and a minute; seeded in onCreate,
     * rewritten by the time pickers and read by okClicked.
     */
    private int hourFrom = 0;
    private int minFrom = 0;
    private int hourTo = 0;
    private int minTo = 0;
    private int yearOn = 0;
    /**
     * Copy of dayOn made in okClicked, moved one day later when the end time falls before the
     * start time, so a window can cross midnight.
     */
    private int dayTo;
    private Context mContext;

    /**
     * Zero-based month as in Calendar.MONTH, so the week calendar's 1-based Joda month is reduced
     * by one before it is stored here.
     */
    private int monthOn = 0;
    private int dayOn = 0;
    private SharedPreferences prefs;
    private History history;
    private String serviceType;
    /**
     * Raw slot keys from the timetable response; datesStr and datesStrAux are filled in the same
     * loop, so index i refers to the same slot in all three lists.
     */
    private ArrayList<String> dates;
    private ArrayList<String> datesStr;
    private ArrayList<String> datesStrAux;
    /**
     * okClicked uses the spinner position directly as an index into this list, so it relies on
     * subjectsTxt keeping the same order.
     */
    private List<ServiceDefinition> subjects;
    private CountryCodePicker mCountryCodePicker;
    private List<String> subjectsTxt;

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private final int SELECT_TIMESLOT_TAG = 100;

    private TextView toolbar_title, callMeAgain, callMeBackIn, and, callMeAbout, buttonOk, buttonCancel, callMeBackAt;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mContext = this;
        // Registers the Font Awesome icon set with Iconify before the layout is inflated.
        Iconify.with(new FontAwesomeModule());
        prefs = getSharedPreferences("northrop", MODE_PRIVATE);
        setContentView(R.layout.activity_request_call);
        // Must run after prefs is set and after setContentView, because it looks up views and
        // translates the toolbar title; initServiceTypeData later relabels the views it finds.
        initComponents();
        Bundle extras = getIntent().getExtras();
        // A History takes precedence over the serviceType extra, and its action type is
        // upper-cased so that it can match the "CALLBACK" checks used further down.
        serviceType = "";
        if (extras != null) {
            history = (History) extras.getSerializable("history");
            serviceType = extras.getString("serviceType");
        }
        if(history!= null ) {
            serviceType = history.getActionType().toUpperCase();
        }

        initServiceTypeData(prefs);

        dates = new ArrayList<>();
        datesStr = new ArrayList<>();
        datesStrAux = new ArrayList<>();

        defaultNbr = findViewById(R.id.radioDefaultButton);
        phone = findViewById(R.id.request_mobile);
        otherNbr = findViewById(R.id.radioOtherButton);
        // The first state list that matches wins: an unchecked button is tinted gray6 and a
        // checked one medium blue.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked} // checked
                },
                new int[]{
                        ContextCompat.getColor(mContext, R.color.gray6),
                        ContextCompat.getColor(mContext, R.color.pmi_medium_blue)
                }
        );
        defaultNbr.setButtonTintList(colorStateList);
        otherNbr.setButtonTintList(colorStateList);

        mCountryCodePicker = findViewById(R.id.ccp);
        otherNumber = findViewById(R.id.otherNumber);
        // Changing the country clears the number typed so far. The keyboard request is posted 50
        // ms later rather than made directly, so it runs after the current event has finished.
        mCountryCodePicker.setOnCountryChangeListener(() -> {
            otherNumber.setText("");
            new Handler(getMainLooper()).postDelayed(() -> Utils.showKeyboard(mContext, otherNumber), 50);
        });
        otherNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // Uses the stored country code if there is one; when it is null or empty, the device
        // locale's country is used instead.
        String countrycodeString = Utils.decrypt(prefs.getString("countryCode", ""));
        if(countrycodeString!=null && !countrycodeString.isEmpty() ) {
            mCountryCodePicker.setCountryForNameCode(countrycodeString);
        } else {
            mCountryCodePicker.setCountryForNameCode(getResources().getConfiguration().locale.getCountry());
        }
        // Links the field to the picker, so isValidFullNumber and getFullNumber in okClicked
        // combine the selected country code with the typed digits.
        mCountryCodePicker.registerCarrierNumberEditText(otherNumber);

        defaultNbr.setText(Utils.getTranslation("Mobile", prefs));
        // The two radio listeners keep the buttons mutually exclusive by hand, each setting the
        // other to the opposite state. This does not loop, because CompoundButton only notifies
        // its listener when the checked state actually changes.
        defaultNbr.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            otherNbr.setChecked(!isChecked);
            defaultNbr.setChecked(isChecked);
            defaultNbr.setTextColor(ContextCompat.getColor(mContext, R.color.history_gray));
            otherNbr.setTextColor(ContextCompat.getColor(mContext, R.color.icons_gray));
            otherNumber.clearFocus();
            otherNumber.setEnabled(false);
            mCountryCodePicker.setCcpClickable(false);
            Utils.hideKeyboard(mContext, otherNumber);
        });
        // Starts on the stored mobile number, which also disables the other-number field and its
        // country picker through the listener above.
        defaultNbr.setChecked(true);
        phone.setText(Utils.decrypt(prefs.getString("phoneNumber", "")));
        otherNbr.setText(Utils.getTranslation("Other", prefs));
        otherNbr.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            otherNbr.setChecked(isChecked);
            defaultNbr.setChecked(!isChecked);
            defaultNbr.setTextColor(ContextCompat.getColor(mContext, R.color.icons_gray));
            otherNbr.setTextColor(ContextCompat.getColor(mContext, R.color.history_gray));
            otherNumber.requestFocus();
            otherNumber.setSelection(otherNumber.getText().length()) ;
            otherNumber.setEnabled(true);
            mCountryCodePicker.setCcpClickable(true);
            Utils.showKeyboard(mContext, otherNumber);
        });

        // All the scheduling controls depend on the services table; without it the user is sent
        // back to login instead.
        if (App._instance.servicesTable != null) {
            subjects = App._instance.servicesTable.getSubjects(serviceType);
            subjectsTxt = ServicesTable.toSubjectsTxt(subjects, serviceType);

            spinner = findViewById(R.id.subject);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, subjectsTxt);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(adapter);
            spinner.setPrompt(Utils.getTranslation("Chooseasubject", prefs));

            // Touching the spinner hides the keyboard; returning false leaves the touch to the
            // spinner so it still opens normally.
            spinner.setOnTouchListener((view,event)-> {
                disableOtherNumber();
                return false;
            });
            timeFrom = findViewById(R.id.request_time_from);
            timeTo = findViewById(R.id.request_time_to);
            dateFrom = findViewById(R.id.request_date);

            final Calendar calendar = Calendar.getInstance();
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");

            // With exactly one subject it is preselected and the spinner is locked with its
            // background removed; with several, no item is selected until the user picks one.
            if (subjectsTxt.size() == 1) {
                spinner.setSelection(0);
                spinner.setEnabled(false);
                spinner.setBackground(null);
            } else {
                spinner.setEnabled(true);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

            String date = sdf.format(new Date());
            dateFrom.setText(date);
            yearOn = calendar.get(Calendar.YEAR);
            monthOn = calendar.get(Calendar.MONTH);
            dayOn = calendar.get(Calendar.DAY_OF_MONTH);

            // The date dialog offers today up to seven days ahead. The minimum is set 10 seconds
            // in the past so that the current moment is not excluded.
            dateFrom.setOnClickListener(view -> {
                DatePickerDialog datePicker = new DatePickerDialog(RequestCallActivity.this, (dateSelector, year, month, day) -> {

                    Calendar calendarAux = Calendar.getInstance();
                    calendarAux.set(year,month,day);
                    String dateFor = dateFormatter.format(calendarAux.getTime());
                    dateFrom.setText(dateFor);
                    yearOn = year;
                    monthOn = month;
                    dayOn = day;
                },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePicker.setTitle(Utils.getTranslation("Selectdate", prefs));
                datePicker.getDatePicker().setMinDate(new Date().getTime() - 10000);
                Calendar maxTime = Calendar.getInstance();
                // Calendar is lenient, so adding 7 to the day of month rolls over into the next
                // month; for example, day 28 of a 30-day month becomes day 5 of the following
                // month.
                maxTime.set(Calendar.DAY_OF_MONTH, maxTime.get(Calendar.DAY_OF_MONTH) + 7);
                datePicker.getDatePicker().setMaxDate(maxTime.getTimeInMillis());
                datePicker.show();
            });


            // Joda months run 1–12 while Calendar months run 0–11, so March arrives as 3 and is
            // stored as 2.
            weekCalendar.setOnDateClickListener(dateTime -> {
                yearOn = dateTime.getYear() ;
                monthOn = dateTime.getMonthOfYear() -1;
                dayOn = dateTime.getDayOfMonth();
                disableOtherNumber();

            });
            weekCalendar.setSelectedDate(new DateTime());
            // When rescheduling, the subject and number sections are hidden. If the previous
            // target differs from the stored mobile, it is put into the other-number field with a
            // leading "+" and the mobile option is disabled.
            if (history != null) {
                findViewById(R.id.frameSubject).setVisibility(View.GONE);
                findViewById(R.id.layoutNumber).setVisibility(View.GONE);
                if(!history.getTarget().contentEquals(Utils.decrypt(prefs.getString("phoneNumber", "")))) {
                    defaultNbr.setEnabled(false);
                    otherNumber.setText("+"+history.getTarget());
                }
                try {
                    SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The stored request time is UTC; both the date label and the fields below are
                    // derived from it after conversion to local time.
                    String requestDay =   Utils.convertDateStringToFormatFromUTC(history.getRequestDateTime(), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy");
                    dateFrom.setText(requestDay);
                    org.joda.time.format.DateTimeFormatter sdfReq = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    DateTime parsedDate = sdfReq.parseDateTime(history.getRequestDateTime());
                    weekCalendar.setSelectedDate(parsedDate);

                    Calendar calendarAux= Calendar.getInstance();
                    calendarAux.setTime(requestFormat.parse(Utils.convertDateStringToFormatFromUTC(history.getRequestDateTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")));

                    yearOn = calendarAux.get(Calendar.YEAR);
                    monthOn = calendarAux.get(Calendar.MONTH);
                    dayOn = calendarAux.get(Calendar.DAY_OF_MONTH);
                    hourFrom = calendarAux.get(Calendar.HOUR_OF_DAY);
                    minFrom = calendarAux.get(Calendar.MINUTE);
                    // The window is rounded the same way as for a new request and then made one
                    // hour long. For example, 10:20 gives 10:30–11:30, 10:50 gives 11:00–12:00,
                    // and 10:00 gives 10:00–11:00; the 15-minute step only decides hourTo before
                    // the final increment.
                    calendarAux.add(Calendar.MINUTE,15);
                    hourTo = calendarAux.get(Calendar.HOUR_OF_DAY);
                    minTo = calendarAux.get(Calendar.MINUTE);

                    if (minFrom > 0 && minFrom <= 30) {
                        minFrom = 30;
                        minTo = 30;
                    } else {
                        if (minFrom != 0) {
                            hourFrom++;
                        }
                        minFrom = 0;
                        minTo = 0;
                    }
                    hourTo++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Selects the spinner item matching the previous subject; if several match, the
                // last one wins.
                int count = 0;
                for (String name : subjectsTxt) {
                    if(name.contentEquals(history.getSubject())){
                        spinner.setSelection(count);
                    }
                    count++;
                }


            } else {
                // For a new request the start is the current time rounded up to the next half
                // hour, and the end is one hour later. For example, 14:10 gives 14:30–15:30 (now
                // plus 1:30 is 15:40, hour 15, minute 30), 14:40 gives 15:00–16:00, and exactly
                // 14:00 gives 14:00–15:00.
                hourFrom = calendar.get(Calendar.HOUR_OF_DAY);
                if (calendar.get(Calendar.MINUTE) > 0 && calendar.get(Calendar.MINUTE) <= 30) {
                    minFrom = 30;
                    minTo = 30;
                } else {
                    if (calendar.get(Calendar.MINUTE) != 0) {
                        hourFrom++;
                    }
                    minFrom = 0;
                    minTo = 0;
                }

                calendar.add(Calendar.HOUR_OF_DAY, 1); //change the hour
                calendar.add(Calendar.MINUTE, 30); //change the minutes

                hourTo = calendar.get(Calendar.HOUR_OF_DAY);    //get the hour to the final hour
            }
            // Zero-padded so that 9:00 shows as 09:00.
            timeFrom.setText(String.format("%02d:%02d", hourFrom, minFrom));
            timeTo.setText(String.format("%02d:%02d", hourTo, minTo));

            // Opens a time-only picker in 30-minute steps, starting at the current start time.
            timeFrom.setOnClickListener(view -> {
                final Calendar startCalendar = Calendar.getInstance();
                startCalendar.set(Calendar.HOUR_OF_DAY, hourFrom);
                startCalendar.set(Calendar.MINUTE, minFrom);
                disableOtherNumber();

                new SingleDateAndTimePickerDialog.Builder(RequestCallActivity.this)
                        .minutesStep(30)
                        .displayDays(false)
                        .displayListener(picker -> {
                        }).bottomSheet()
                        .curved()
                        .defaultDate(startCalendar.getTime())
                        .title(Utils.getTranslation("Selecttime", prefs))

                        .listener(pickedDate -> {
                            startCalendar.setTime(pickedDate);
                            hourFrom = startCalendar.get(Calendar.HOUR_OF_DAY);
                            minFrom = startCalendar.get(Calendar.MINUTE);
                            timeFrom.setText(String.format("%02d", hourFrom) + ":" + String.format("%02d", minFrom));

                            // Keeps the end after the new start. With the end at 11:00, picking
                            // 11:30 moves the end to 12:00. With the end at 11:30, picking 13:00
                            // moves it to 14:00 with the same minutes. A start in the 23rd hour
                            // caps the end at 23:59.
                            if (hourFrom == hourTo && minFrom > minTo) {
                                hourTo = hourFrom + 1;
                                timeTo.setText(String.format("%02d", hourTo) + ":" + String.format("%02d", minTo));

                            } else if (hourFrom > hourTo || (hourFrom == hourTo && minFrom == minTo)) {
                                hourTo = hourFrom + 1;
                                minTo = minFrom;
                                if (hourTo > 23) {
                                    hourTo = 23;
                                    minTo = 59;
                                }
                                timeTo.setText(String.format("%02d", hourTo) + ":" + String.format("%02d", minTo));
                            }


                        }).display();
            });

            // Mirror of the start picker: it opens at the current end time and moves the start
            // when the new end is not after it.
            timeTo.setOnClickListener(v -> {

                final Calendar endCalendar = Calendar.getInstance();
                endCalendar.set(Calendar.HOUR_OF_DAY, hourTo);
                endCalendar.set(Calendar.MINUTE, minTo);
                disableOtherNumber();

                new SingleDateAndTimePickerDialog.Builder(RequestCallActivity.this)
                        .minutesStep(30)
                        .bottomSheet()
                        .curved()
                        .displayDays(false)
                        .defaultDate(endCalendar.getTime())
                        .displayListener(picker -> {
                        })
                        .title(Utils.getTranslation("Selecttime", prefs))
                        .listener(pickedDate -> {
                            endCalendar.setTime(pickedDate);
                            hourTo = endCalendar.get(Calendar.HOUR_OF_DAY);
                            minTo = endCalendar.get(Calendar.MINUTE);

                            timeTo.setText(String.format("%02d", hourTo) + ":" + String.format("%02d", minTo));
                            // With the start at 10:30, picking 10:00 moves the start to 09:30.
                            // Picking 09:00 instead moves it to 08:00 with the end's minutes. A
                            // start that would fall at hour 0 or earlier is clamped to 00:00.
                            if (hourTo == hourFrom && minTo < minFrom) {
                                hourFrom = hourTo - 1;
                                if (hourFrom < 0) {
                                    hourFrom = 0;
                                    minFrom = 0;
                                }
                                timeFrom.setText(String.format("%02d", hourFrom) + ":" + String.format("%02d", minFrom));
                            } else if (hourTo < hourFrom || (hourTo == hourFrom && minTo == minFrom)) {
                                hourFrom = hourTo - 1;
                                minFrom = minTo;
                                if (hourFrom <= 0) {
                                    hourFrom = 0;
                                    minFrom = 0;
                                }
                                timeFrom.setText(String.format("%02d", hourFrom) + ":" + String.format("%02d", minFrom));
                            }

                        }).display();
            });

        } else {
            Utils.resetToLogin(this);
        }
    }

    /**
     * Called before every other interaction so the number keyboard closes; it does not uncheck or
     * disable the other-number option.
     */
    private void disableOtherNumber() {
        Utils.hideKeyboard(mContext, otherNumber);
        otherNumber.clearFocus();
    }

    private void initComponents() {
        callMeAgain = findViewById(R.id.callMeAgain);
        callMeBackIn = findViewById(R.id.callMeBackIn);
        and = findViewById(R.id.and);
        callMeAbout = findViewById(R.id.callMeAbout);
        buttonOk = findViewById(R.id.buttonOk);
        buttonCancel = findViewById(R.id.buttonCancel);
        callMeBackAt = findViewById(R.id.callMeBackAt);
        weekCalendar = findViewById(R.id.weekCalendar);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(Utils.getTranslation("Scheduleacallback", prefs));
    }

    /**
     * Only the CALLBACK type gets translated labels; other types keep the texts from the layout.
     */
    private void initServiceTypeData(SharedPreferences prefs){
        if ("CALLBACK".equals(serviceType)) {
            callMeAgain.setText(Utils.getTranslation("callmebackon", prefs));
            callMeBackIn.setText(Utils.getTranslation("Callmebackbetween", prefs));
            and.setText(Utils.getTranslation("and", prefs));
            callMeAbout.setText(Utils.getTranslation("Callmeabout", prefs));
            buttonOk.setText(Utils.getTranslation("Ok", prefs));
            buttonCancel.setText(Utils.getTranslation("Cancel", prefs));
            callMeBackAt.setText(Utils.getTranslation("Callmebackat", prefs));
        }
    }

    /**
     * Validates the inputs in order: network, then the other number (library validation and a
     * global-number check), then the subject. Only after that does it build the query window.
     */
    public void okClicked(View view) {
        String startDate;
        String endDate;
        isConnection = Utils.isNetworkConnected(mContext);
        if (!isConnection) {
            Utils.displayErrorNetwork(mContext);
        } else {
            if (otherNbr.isChecked() && (!mCountryCodePicker.isValidFullNumber() || !PhoneNumberUtils.isGlobalPhoneNumber(mCountryCodePicker.getFullNumber()))){
                ToastCV.makeDarkAndShow(this, Utils.getTranslation("Pleaseenteravalidphonenumber", prefs));
                return;
            }
            if ( spinner.getSelectedItemPosition()!=-1) {
                final ServiceDefinition selectedService = subjects.get(spinner.getSelectedItemPosition());
                // Service endpoint built as root, a colon, the port, then the path.
                String url = selectedService.getRoot() + ":" + selectedService.getPort() + selectedService.getPath();
                final RestClient restClient = new RestClient(url);
                // Both formats share one pattern, but only startDateFormat is set to UTC. The
                // start and end are first written in local time with a literal Z, then parsed back
                // as local and rewritten as UTC. For example, 14:30 in a UTC+2 zone becomes
                // ...T12:30:00.000Z.
                final SimpleDateFormat endDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                final SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                startDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar calendarFrom = Calendar.getInstance();
                calendarFrom.set(Calendar.YEAR, yearOn);
                calendarFrom.set(Calendar.MONTH, monthOn);
                calendarFrom.set(Calendar.DATE, dayOn);
                calendarFrom.set(Calendar.HOUR_OF_DAY, hourFrom);
                calendarFrom.set(Calendar.MINUTE, minFrom);
                // Seconds and milliseconds are zeroed so that equal windows produce identical
                // strings for the comparisons below.
                calendarFrom.set(Calendar.SECOND, 0);
                calendarFrom.set(Calendar.MILLISECOND, 0);
                startDate = endDateFormat.format(calendarFrom.getTime());
                dayTo = dayOn;

                final Calendar calendarTo = Calendar.getInstance();
                calendarTo.set(Calendar.YEAR, yearOn);
                calendarTo.set(Calendar.MONTH, monthOn);
                calendarTo.set(Calendar.DATE, dayTo);
                calendarTo.set(Calendar.HOUR_OF_DAY, hourTo);
                calendarTo.set(Calendar.MINUTE, minTo);
                calendarTo.set(Calendar.SECOND, 0);
                calendarTo.set(Calendar.MILLISECOND, 0);
                Log.e("DATECHECK", "end-check1: " + calendarTo.compareTo(calendarFrom));
                // Calendar.compareTo returns -1 when the end is earlier than the start. For
                // example, 23:00 to 01:00 moves the end to the next day, and leniency carries that
                // over a month end.
                if (calendarTo.compareTo(calendarFrom) == -1) {
                    calendarTo.set(Calendar.DATE, ++dayTo);
                }
                // Fallback window used when no slot is free: from the end of the requested window
                // to three days after it.
                Calendar calendarToTmp = (Calendar) calendarTo.clone();
                calendarToTmp.add(Calendar.DAY_OF_MONTH, 3);
                endDate = endDateFormat.format(calendarTo.getTime());
                startMore = endDateFormat.format(((Calendar) calendarTo.clone()).getTime());
                endMore = endDateFormat.format(calendarToTmp.getTime());
                // If any conversion fails, the exception is swallowed and the strings stay in
                // local time.
                try {
                    startDate =  startDateFormat.format(endDateFormat.parse(startDate));
                    endDate =  startDateFormat.format(endDateFormat.parse(endDate));
                    startMore = startDateFormat.format(endDateFormat.parse(startMore));
                    endMore = startDateFormat.format(endDateFormat.parse(endMore));
                } catch (Exception e) {
                }

                // The strings are compared as text, which orders them by time only because both
                // use the same fixed-width pattern.
                if (startDate.compareTo(Utils.getCurrentTimeWithFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")) < 0) {
                    ToastCV.makeDarkAndShow(this, Utils.getTranslation("Selectedtimecannotbebeforenow", prefs));
                } else if (startDate.compareTo(endDate) == 0) {
                    ToastCV.makeDarkAndShow(this, Utils.getTranslation("Starttimemustbebeforeendtime", prefs));
                } else {
                // Handles the fallback query. It reports the first key the response object yields
                // as the first free slot, or a no-slots message when the object is empty. Either
                // way it closes the progress dialog.
                Callback<Response> callbackMore = new Callback<Response>() {

                    @Override
                    public void success(Response res, Response response) {
                        try {
                            boolean error = true;
                            String json = getRawResponse(res.getBody().in());
                            JSONObject jObject = new JSONObject(json);
                            Iterator<String> keys = jObject.keys();
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm");
                            if (keys.hasNext()) {
                                String key = keys.next();
                                jObject.get(key);
                                // getDate turns the UTC key into local text that still ends in Z;
                                // parsing that text in the device zone gives back the slot's
                                // instant, which is then shown in local time.
                                Date dateInput = inputFormat.parse(getDate(key));
                                String dateFinal = format.format(dateInput);
                                ToastCV.makeDarkAndShow(RequestCallActivity.this, Utils.getTranslation("Sorrytherearecurrentlynoavailabletimeslots", prefs) + ", " + Utils.getTranslation("thefirstavailableslotis", prefs) + dateFinal);
                                error = false;
                            }
                            if (error) {
                                ToastCV.makeDarkAndShow(RequestCallActivity.this, Utils.getTranslation("Sorrytherearecurrentlynoavailabletimeslots", prefs));
                            }
                            progress.dismiss();
                        } catch (Exception e) {
                            ToastCV.makeDarkAndShow(RequestCallActivity.this, Utils.getTranslation("Anerroroccurredpleasetryagainlater",prefs));
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("failure", "retrofit error " + error);
                        ToastCV.makeDarkAndShow(RequestCallActivity.this, Utils.getTranslation("Anerroroccurredpleasetryagainlater",prefs));
                        progress.dismiss();
                    }
                };

                // Handles the main query: it turns every key into display texts and either opens
                // the timeslot screen or falls back to the three-day query.
                Callback<Response> callback = new Callback<Response>() {

                    @Override
                    public void success(Response res, Response response) {
                        try {
                            String json = getRawResponse(res.getBody().in());
                            JSONObject jObject = new JSONObject(json);
                            // The keys are read in time order (their fixed-width ISO text sorts
                            // that way), so dates, datesStr and datesStrAux share one order.
                            List<String> sortedKeys = new ArrayList<>();
                            for (Iterator<String> it = jObject.keys(); it.hasNext(); ) {
                                sortedKeys.add(it.next());
                            }
                            Collections.sort(sortedKeys, String::compareToIgnoreCase);
                            Iterator<String> keys = sortedKeys.iterator();
                            // The lists are fields reused on every confirm, so earlier results are
                            // cleared first.
                            dates.clear();
                            datesStr.clear();
                            datesStrAux.clear();
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            SimpleDateFormat lastformat = new SimpleDateFormat("HH:mm");
                            SimpleDateFormat startTimeformat = new SimpleDateFormat("EEEE MMM d");
                            // The day abbreviation is formatted with its own locale and then
                            // passed through getTranslation as a lookup key.
                            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", new Locale("en_EN"));
                            SimpleDateFormat monthDayFormat = new SimpleDateFormat("dd");
                            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

                            while (keys.hasNext()) {
                                String key = keys.next();
                                jObject.get(key);
                                Date date1 = inputFormat.parse(getDate(key));
                                Calendar calendarTmp = Calendar.getInstance();
                                calendarTmp.setTime(date1);
                                SharedPreferences prefs = mContext.getSharedPreferences("northrop", Context.MODE_PRIVATE);
                                String day = Utils.firstLetterToUpper(dayFormat.format(date1));
                                String monthDay = monthDayFormat.format(date1);
                                String month = Utils.firstLetterToUpper(monthFormat.format(date1));
                                day = Utils.getTranslation(day, prefs);

                                // Only CALLBACK slots are collected, each lasting 15 minutes.
                                // datesStr uses "*" to separate the date from the time range, for
                                // example "<day> <dd> <Mon>*09:00 - 09:15"; for any other service
                                // type the list stays empty.
                                if ("CALLBACK".equals(serviceType)) {
                                    calendarTmp.add(Calendar.MINUTE, 15); //change the minutes

                                    datesStr.add(day + " " + monthDay + " " + month + "*" + lastformat.format(date1) + " - " + lastformat.format(calendarTmp.getTime()));
                                    datesStrAux.add(lastformat.format(date1) + " - " + lastformat.format(calendarTmp.getTime()) + " on " + startTimeformat.format(date1));
                                    dates.add(key);
                                }
                            }
                            // With no usable slot the request falls through to callbackMore over
                            // startMore..endMore. The progress dialog stays open until that
                            // callback closes it.
                            if (dates.size() <= 0) {
                                String timezone = TimeZone.getDefault().getID();
                                restClient.getApiService().getTimetables(startMore, endMore, timezone, callbackMore);
                            } else {
                                // Passes the display texts, the alternate texts and the raw keys
                                // in matching order, along with the service, the type and any
                                // history. The phone number is added only when the other-number
                                // option is checked.
                                String[] slotTexts = new String[dates.size()];
                                slotTexts = datesStr.toArray(slotTexts);
                                Intent intent = new Intent(mContext, SelectTimeslotActivity.class);
                                intent.putExtra("array", slotTexts);
                                intent.putExtra("arrayAux", datesStrAux);
                                intent.putExtra("dates", dates);
                                intent.putExtra("selectedService", selectedService);
                                intent.putExtra("serviceType", serviceType);
                                intent.putExtra("history", history);
                                if(otherNbr.isChecked()) {
                                    intent.putExtra("phoneNumber", mCountryCodePicker.getFullNumber());
                                }

                                // The outcome comes back through onActivityResult under
                                // SELECT_TIMESLOT_TAG.
                                startActivityForResult(intent, SELECT_TIMESLOT_TAG);
                                progress.dismiss();
                            }
                        } catch (Exception e) {
                            ToastCV.makeDarkAndShow(RequestCallActivity.this, Utils.getTranslation("Anerroroccurredpleasetryagainlater",prefs));
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("failure", "retrofit error " + error);
                        ToastCV.makeDarkAndShow(RequestCallActivity.this, Utils.getTranslation("Pleaseenteravalidinterval",prefs));
                        progress.dismiss();
                    }
                };
                // The device time zone ID is sent alongside the UTC bounds.
                String timezone = TimeZone.getDefault().getID();
                restClient.getApiService().getTimetables(startDate, endDate, timezone, callback);
                // Shown after the request is queued; every success and failure path of both
                // callbacks dismisses it.
                progress.show();
                }
            }else{
                ToastCV.makeDarkAndShow(this, Utils.getTranslation("Pleaseselectasubject", prefs));
            }

        }

    }

    /**
     * Written on each confirm and read later by the main callback for the fallback query.
     */
    String startMore;
    String endMore;

    /**
     * Joins all lines with no separators and closes the stream through try-with-resources. An
     * IOException is printed, and the text read up to that point is returned.
     */
    private String getRawResponse(InputStream in) {
        String line = null;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Converts a UTC key into the same pattern in the device time zone. If parsing fails it
     * returns the placeholder, which the caller's parse then rejects, so the callback shows its
     * error toast.
     */
    private String getDate(String date) {
        String formattedDate = "00-00-0000 00:00";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date1 = inputFormat.parse(date);

            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            localFormat.setTimeZone(TimeZone.getDefault());
            formattedDate = localFormat.format(date1);
        } catch (Exception e) {
        }
        return formattedDate;
    }

    /**
     * A new request returns to MainActivity; a reschedule just finishes, going back to the screen
     * that opened it.
     */
    public void cancelClicked(View view) {
        if(history == null) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECT_TIMESLOT_TAG:
                if (data != null) {
                    // Only an explicit done flag from the timeslot screen restarts MainActivity on
                    // a cleared task; cancelling there leaves this screen open.
                    if (data.getBooleanExtra("done",false)) {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Same navigation as cancelClicked: MainActivity for a new request, a plain finish when
     * rescheduling.
     */
    @Override
    public void onBackPressed() {
        if(history == null) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Returns true without adding any items, so this activity contributes nothing to the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
