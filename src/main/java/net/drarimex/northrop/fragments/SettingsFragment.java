/*
 * Settings screen that shows the signed-in user's profile from shared preferences and lets them
 * change location, language and push notifications, open feedback or the privacy policy, or log
 * out. onViewCreated opens the "northrop" preferences, then binds views, attaches listeners and
 * fills data, in that order. Language options come from the API when online, or from a cached JSON
 * list when offline. Choosing a new language fetches translations, stores them in the preferences
 * and rebuilds this fragment through refreshTexts. Session values pass through Utils.encrypt and
 * Utils.decrypt, while translation strings are stored as plain decoded text.
 */
package net.drarimex.northrop.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.LoginActivity;
import net.drarimex.northrop.activities.MainActivity;
import net.drarimex.northrop.activities.WebViewActivity;
import net.drarimex.northrop.model.CallbackLanguages;
import net.drarimex.northrop.model.CallbackTranslations;
import net.drarimex.northrop.model.LangMap;
import net.drarimex.northrop.model.Language;
import net.drarimex.northrop.model.Text;
import net.drarimex.northrop.rest.ApiService;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.LoadingDialog;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends Fragment {
    /**
     * Base address of the feedback page; its click handler appends user, token and lng query
     * parameters before opening it in WebViewActivity.
     */
    private static final String FEEDBACK = "https://feedback.example/servicenow/views/contact/contact.html";
    /**
     * Opened unchanged in WebViewActivity, with a toolbar that uses the translated "Privacypolicy"
     * label as its title.
     */
    private static final String PRIVACY_POLICY = "https://privacy.example/privacy-policy.html";
    private Context mContext;
    /**
     * The "northrop" file holds encrypted session values, flags such as onboarding and
     * pushNotifications, and translation strings keyed by reference name.
     */
    private SharedPreferences prefs;
    /**
     * Shown while a translation download runs and dismissed on both success and failure.
     */
    private LoadingDialog progress;
    private Button btn_logout;
    private TextView tv_fullname, tv_email, tv_phone, tv_company, tv_appversion,
            tv_settings_title, tv_languages_location_title, tv_notification_settings_title,
            tv_receivepush, tv_feedback_title, tv_provide_feedback, tv_privacy_policy,
            tv_privacy_policy_title, tv_your_profile_title, tv_info_locLang;
    private Spinner sp_language, sp_location;
    private Switch sw_notification;
    private LayoutInflater inflater;
    private ViewGroup container;
    private RelativeLayout rl_privacy_policy_title, rl_privacy_policy_content, rl_feedback_content;

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        this.container = container;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every init step uses the hosting activity as its context, so the context, preferences
        // and dialog are set before any of them runs.
        mContext = getActivity();
        prefs = mContext.getSharedPreferences("northrop", Context.MODE_PRIVATE);
        progress = new LoadingDialog(mContext);


        // Views must be bound first, because listeners and data are attached to these fields.
        initComponents(view);
        initListeners();
        initData();
    }

    private void initComponents(View view) {
        btn_logout = view.findViewById(R.id.btn_logout);
        tv_appversion = view.findViewById(R.id.tv_app_version);
        tv_fullname = view.findViewById(R.id.tv_fullname);
        tv_email = view.findViewById(R.id.tv_email);
        tv_phone = view.findViewById(R.id.tv_phone);
        tv_company = view.findViewById(R.id.tv_company);
        sp_language = view.findViewById(R.id.sp_settings_language);
        sp_location = view.findViewById(R.id.sp_settings_location);
        sw_notification = view.findViewById(R.id.sw_notification_push);

        tv_languages_location_title = view.findViewById(R.id.tv_languages_location_title);
        tv_notification_settings_title = view.findViewById(R.id.tv_notification_settings_title);
        tv_receivepush = view.findViewById(R.id.tv_receivepush);
        tv_feedback_title = view.findViewById(R.id.tv_feedback_title);
        tv_provide_feedback = view.findViewById(R.id.tv_provide_feedback);
        tv_privacy_policy = view.findViewById(R.id.tv_privacy_policy);
        tv_privacy_policy_title = view.findViewById(R.id.tv_privacy_policy_title);
        rl_privacy_policy_content = view.findViewById(R.id.rl_privacy_policy_content);
        rl_feedback_content = view.findViewById(R.id.rl_feedback_content);

        tv_your_profile_title = view.findViewById(R.id.tv_your_profile_title);
        tv_info_locLang = view.findViewById(R.id.tv_info_locLang);
        tv_settings_title = view.findViewById(R.id.tv_setting_title);
    }

    private void initListeners() {
        // The values that must survive logout are read and decrypted when the button is tapped,
        // before the dialog opens, because confirming wipes the preferences.
        btn_logout.setOnClickListener(v -> {
            String token_copy = Utils.decrypt(prefs.getString("token_copy", ""));
            String email_copy = Utils.decrypt(prefs.getString("email", ""));
            String phoneNumber_copy = Utils.decrypt(prefs.getString("phoneNumber", ""));
            boolean onboarding = prefs.getBoolean("onboarding", false);
            boolean pushNotifications = prefs.getBoolean("pushNotifications", true);

            String are_you_sure = Utils.getTranslation("Areyousureyouwanttologout", prefs);
            new AlertDialog.Builder(mContext).setTitle(Utils.getTranslation("Logout", prefs)).setMessage(are_you_sure)
                    .setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(Utils.getTranslation("Yes", prefs), (dialog, which) -> {
                        // Everything is cleared and committed. Then only the token copy, the email
                        // (also written under email_copy), the phone, and the onboarding and push
                        // flags are written back. The "token" key, location, language and cached
                        // translations are not restored.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.clear(); // clean all shared preferences
                        editor.commit();
                        editor.putString("token_copy", Utils.encrypt(token_copy));
                        editor.putString("email", Utils.encrypt(email_copy));
                        editor.putString("email_copy", Utils.encrypt(email_copy));
                        editor.putString("phoneNumber", Utils.encrypt(phoneNumber_copy));
                        editor.putBoolean("onboarding", onboarding);
                        editor.putBoolean("pushNotifications", pushNotifications);
                        editor.commit();
                        // Finishing the host activity after starting LoginActivity keeps the main
                        // screen out of the back stack.
                        startActivity(new Intent(mContext, LoginActivity.class));
                        getActivity().finish();
                    }).setPositiveButton(Utils.getTranslation("No", prefs), null).show();
        });

        // The spinner tag holds the last accepted position. A selection equal to it, such as the
        // initial one set in initData, does nothing online and needs no revert offline.
        sp_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isNetworkConnected(mContext)) {
                    if ((int) sp_location.getTag() != position) {
                        // Stores the new location name and sets reloadForLocation, then restarts
                        // the flow at LoginActivity. The tag update after finish keeps this
                        // instance consistent until it is destroyed.
                        prefs.edit().putString("location", Utils.encrypt(sp_location.getSelectedItem().toString())).commit();
                        prefs.edit().putBoolean("reloadForLocation", true).commit();
                        // relaunch app
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        sp_location.setTag(position);
                    }
                } else if ((int) sp_location.getTag() != position) {
                    // restore to last location selected, the position the tag holds
                    sp_location.setSelection((int) sp_location.getTag());
                    Utils.displayErrorNetwork(mContext);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Online, the new state is committed first, because updateSubscribeNotifications reads it
        // back from the preferences. Offline, the toggle is flipped back and a network error is
        // shown.
        sw_notification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Utils.isNetworkConnected(mContext)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pushNotifications", isChecked);
                editor.commit();

                updateSubscribeNotifications();
            } else {
                sw_notification.setChecked(!isChecked);
                Utils.displayErrorNetwork(mContext);
            }
        });

        //PRIVACY POLICY
        rl_privacy_policy_content.setOnClickListener(v -> {
            // The web page is shown with a toolbar whose title is the translated label.
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("link", PRIVACY_POLICY);
            intent.putExtra("toolbar", true);
            intent.putExtra("toolbar_title", Utils.getTranslation("Privacypolicy", prefs));
            startActivity(intent);
        });

        //FEEDBACK
        rl_feedback_content.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            // Email, token and language are URL-encoded into the query; the email keeps its "@".
            intent.putExtra("link", FEEDBACK + "?user=" + Uri.encode(Utils.decrypt(prefs.getString("email", "")), "@") + "&token=" + Uri.encode(Utils.decrypt(prefs.getString("token", ""))) + "&lng=" + Uri.encode(Utils.decrypt(prefs.getString("lang", ""))));
            intent.putExtra("toolbar", true);
            intent.putExtra("toolbar_title", Utils.getTranslation("Feedback", prefs));
            startActivity(intent);
        });
    }

    private void initData() {
        String firstName = Utils.decrypt(prefs.getString("firstName", ""));
        String lastName = Utils.decrypt(prefs.getString("lastName", ""));
        String email = Utils.decrypt(prefs.getString("email", ""));
        String phone = Utils.decrypt(prefs.getString("phoneNumber", ""));
        // Labels are translated before any values are shown, and setTranslation also relabels the
        // host's bottom bar.
        setTranslation();
        // The listener from initListeners is already attached, so each state change made here runs
        // it as if the user had toggled the switch.
        sw_notification.setChecked(false);

        // A "+" is prefixed only when the stored number has none: "34600111222" shows as
        // "+34600111222", while "+34600111222" is shown as is.
        String plus = "";
        if (!phone.contains("+")) {
            plus = "+";
        }
        tv_fullname.setText(firstName + " " + lastName);
        tv_email.setText(email);
        tv_phone.setText(plus + phone);
        // The company name comes from the App singleton, not from the preferences.
        tv_company.setText(App._instance.company);

        // A missing key counts as false here, whereas the logout handler and
        // updateSubscribeNotifications read it with a default of true.
        boolean pushNotifications = prefs.getBoolean("pushNotifications", false);
        sw_notification.setChecked(pushNotifications);

        //LOCATION
        ArrayList<String> locations = new ArrayList<>(App._instance.servicesTimes.keySet());
        // Location names are the keys of App's servicesTimes map. Sorting them gives a fixed order
        // for the positions stored in the spinner tag.
        Collections.sort(locations);

        // Creating Adapter object
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, locations);

        // Setting adapter to spinner
        sp_location.setAdapter(adapter);

        // The stored location is matched exactly, and the last equal entry wins. With no match the
        // first location is selected: "Paris" in [Berlin, Paris, Rome] gives 1, while "Oslo" gives
        // 0.
        String location = Utils.decrypt(prefs.getString("location", ""));
        int selected = 0;
        int i = 0;
        for (String name : locations) {
            if (location.contentEquals(name)) {
                selected = i;
            }
            i++;
        }
        // The selection is set without animation, and the tag records it as the accepted position
        // that the location listener compares against.
        sp_location.setSelection(selected, false);
        sp_location.setTag(selected);

        // Languages are loaded last, because the request depends on the location that was just
        // read.
        changeLanguages();
    }

    /**
     * Each label looks up its text by reference key through Utils.getTranslation. refreshTexts
     * calls this again once new translations are committed.
     */
    private void setTranslation() {
        tv_settings_title.setText(Utils.getTranslation("Settings", prefs));
        tv_languages_location_title.setText(Utils.getTranslation("Languages&location", prefs));
        tv_notification_settings_title.setText(Utils.getTranslation("Notifications", prefs));
        tv_receivepush.setText(Utils.getTranslation("Receivepushnotifications", prefs));
        tv_feedback_title.setText(Utils.getTranslation("Feedback", prefs));
        tv_provide_feedback.setText(Utils.getTranslation("Provideusfeedback", prefs));
        tv_privacy_policy.setText(Utils.getTranslation("Privacypolicy", prefs));
        tv_privacy_policy_title.setText(Utils.getTranslation("Legal", prefs));
        btn_logout.setText(Utils.getTranslation("Logout", prefs));
        tv_your_profile_title.setText(Utils.getTranslation("Yourprofile", prefs));
        tv_info_locLang.setText(Utils.getTranslation("Selectlocationtoviewtheavailablelanguageoptions", prefs));
        tv_appversion.setText(Utils.getTranslation("Appversion", prefs) + ": " + App._instance.R_MOBILE_APP_V);

        ((MainActivity) getActivity()).setTranslationBottombar(prefs);
    }

    private void changeLanguages() {
        //Location Encode URL
        String loc_encode = "";
        // URLEncoder uses form encoding, so "New York" becomes "New+York". If UTF-8 were
        // unsupported, the empty string would be sent.
        try {
            loc_encode = URLEncoder.encode(Utils.decrypt(prefs.getString("location", "")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ApiService apiService = new RestClient().getApiService();
        // Offline, the list is rebuilt from the encrypted JSON cached under "languages". A null or
        // empty result leaves the language spinner without an adapter.
        if (!Utils.isNetworkConnected(getContext())) {
            //Get Languages
            String languagesJson = Utils.decrypt(prefs.getString("languages", ""));
            Gson gson = new Gson();
            List<LangMap> list = gson.fromJson(languagesJson, new TypeToken<ArrayList<LangMap>>() {
            }.getType());
            if (list != null && !list.isEmpty()) {
                addLanguagesToSpinner(list);
            }
        } else {
            // A failed request is not reported to the user, so the language spinner keeps whatever
            // it had.
            apiService.getLanguages("GetLanguages", Utils.decrypt(prefs.getString("token", "")), App._instance.company, loc_encode, new Callback<CallbackLanguages>() {
                @Override
                public void failure(RetrofitError error) {
                    error.fillInStackTrace();
                }

                @Override
                public void success(CallbackLanguages callbackLanguages, Response response) {
                    if (isAdded()) { // only while the fragment is still attached
                        // Each Language row becomes a LangMap of its Isoone code, international
                        // name and GMS code. A null table leaves the spinner unchanged.
                        if (callbackLanguages.getTable() != null) {
                            List<LangMap> langMaps = new ArrayList<>();
                            for (Language data : callbackLanguages.getTable()) {
                                langMaps.add(new LangMap(data.getIsoone(), data.getName_International(), data.getGMS_Code()));
                            }

                            //Show Languages in the spinner
                            addLanguagesToSpinner(langMaps);
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks the start position: the entry whose GMS code equals App's lang, else the last "EN"
     * entry, else 0. With [FR, EN, DE] and App lang matching DE, it picks 2; with no match it
     * picks 1.
     */
    private void addLanguagesToSpinner(List<LangMap> langMaps) {
        //Languages Select
        int index = 0;
        int enPosition = 0;
        int langPosition = -1;
        for (LangMap langMap : langMaps) {
            if (App._instance.lang.contentEquals(langMap.getGmsCode())) {
                // current app lang is available in list
                langPosition = index;
            }
            if (langMap.getIsoone().contentEquals("EN")) {
                // default lang
                enPosition = index;
            }
            index++;
        }

        if (langPosition != -1) {
            enPosition = langPosition; // to overwrite default "EN"
        }
        // ArrayAdapter shows each LangMap through its toString, both in the closed spinner and in
        // the dropdown.
        final ArrayAdapter<LangMap> adapterLangs = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, langMaps);
        adapterLangs.setDropDownViewResource(R.layout.spinner_item); // layout for the dropdown
        sp_language.setAdapter(adapterLangs);
        sp_language.setSelection(enPosition);
        // As with location, the tag stores the accepted position, so the listener can tell a real
        // change from the initial selection.
        sp_language.setTag(enPosition);

        sp_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isNetworkConnected(mContext)) {
                    //Set Language in Shared Prefs
                    LangMap langMapTmp = (LangMap) sp_language.getSelectedItem();
                    String langIso = langMapTmp.getGmsCode();
                    SharedPreferences.Editor editor = prefs.edit();

                    // set value now
                    editor.putString("lang", Utils.encrypt(langIso));
                    editor.commit();
                    App._instance.lang = langIso;

                    //Update Translations if needed
                    int i = (int) sp_language.getTag();
                    // Translations are fetched only when the position differs from the last
                    // accepted one.
                    if (i != position) {
                        LangMap langLangMap = (LangMap) sp_language.getSelectedItem();
                        // The Isoone code is sent to the translation endpoint, while the GMS code
                        // is what gets stored.
                        String langLang = langLangMap.getIsoone();
                        String langIsoCurrent = langLangMap.getGmsCode();
                        editor.putString("lang", Utils.encrypt(langIsoCurrent));

                        ApiService apiService = new RestClient().getApiService();
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // The dialog stays up until the callback runs, whether it succeeds or
                        // fails.
                        progress.show();

                        // The callback reuses this same editor: the commit below the request
                        // stores the language, and the callback's own commit writes the
                        // translations it adds later.
                        apiService.getTranslations("GetTranslations", Utils.decrypt(prefs.getString("token", "")), langLang, new Callback<CallbackTranslations>() {
                            @Override
                            public void failure(RetrofitError error) {
                                error.fillInStackTrace();
                                progress.dismiss();
                            }

                            @Override
                            public void success(CallbackTranslations translations, Response response) {
                                // Strings for the requested language are stored under their
                                // reference names. A null table skips them.
                                if (translations.getRequestedLang().getTable() != null) {
                                    for (Text text : translations.getRequestedLang().getTable()) {
                                        try {
                                            editor.putString(text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                                        } catch (Exception e) {
                                            Log.e("DECODELANG", e.getMessage());
                                        }
                                    }
                                }

                                // English strings are stored under an "EN:" prefix. Values are
                                // URL-decoded, so "Log%20out" becomes "Log out", and an entry that
                                // fails to decode is logged and skipped.
                                for (Text text : translations.getEN().getTable()) {
                                    try {
                                        editor.putString("EN:" + text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                                    } catch (Exception e) {
                                        Log.e("DECODELANG", e.getMessage());
                                    }
                                }

                                // Committing before refreshTexts lets the rebuilt labels read the
                                // new strings.
                                editor.commit();
                                refreshTexts();
                                progress.dismiss();
                                App._instance.servicesTable.resetFallbackServices();
                            }
                        });

                        // save lang selection in global variables
                        editor.commit();
                        App._instance.lang = langIsoCurrent;
                        // The tag is updated even though the download may still fail, so
                        // reselecting the same language will not fetch again.
                        sp_language.setTag(position);
                    }
                } else if ((int) sp_language.getTag() != position) {
                    // restore to last lang selected, the position the tag holds
                    sp_language.setSelection((int) sp_language.getTag());
                    Utils.displayErrorNetwork(mContext);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updateSubscribeNotifications() {
        // Results are only logged; the switch is not reverted when the server call fails.
        Callback<Response> updateNotifications = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.e("updateNotifications", "OK");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("updateNotifications", "KO : " + error.toString());

            }
        };
        ApiService apiService = new RestClient().getApiService();
        boolean pushNotifications = prefs.getBoolean("pushNotifications", true);
        // Sends "1" or "0" from the stored flag together with the decrypted session token.
        apiService.updateSubscribeNotifications("UpdateSubscribeNotifications", Utils.decrypt(prefs.getString("token", "")), pushNotifications ? "1" : "0", updateNotifications);
    }

    /**
     * Reapplies the labels, then detaches and reattaches this fragment. This rebuilds its view, so
     * onViewCreated reads the preferences, spinners and language list again.
     */
    public void refreshTexts() {
        setTranslation();

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTransaction = fragMgr.beginTransaction();
        fragTransaction.detach(this).attach(this).commit();
    }
}
