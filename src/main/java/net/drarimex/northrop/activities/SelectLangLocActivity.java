/*
 * Lets the user pick a service location and a language, then loads the app's texts and service
 * data before moving on to MainActivity. On start it fetches service times, builds
 * App._instance.servicesTimes keyed by location, fills the location picker with the sorted keys
 * and fills the language picker with the languages of the first location. Picking another location
 * fetches that location's languages into the shared language adapter. The OK button saves the
 * choices in the "northrop" preferences, then chains getTexts, getTrans, getServiceDefinitions and
 * getServiceTimes, each one started from the previous one's callback and ending in loggedIn.
 */
package net.drarimex.northrop.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.model.CallbackLanguages;
import net.drarimex.northrop.model.CallbackServiceTimes;
import net.drarimex.northrop.model.CallbackTranslations;
import net.drarimex.northrop.model.LangMap;
import net.drarimex.northrop.model.Language;
import net.drarimex.northrop.model.ServiceTime;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.model.Text;
import net.drarimex.northrop.rest.ApiService;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectLangLocActivity extends BaseActivity {

    private Spinner langSpinner, locationSpinner;
    private Button btn_ok;
    private Context mContext;
    private SharedPreferences prefs;
    /**
     * The adapter that the location listener clears and refills with the chosen location's
     * languages; it is created in showLocationAndLanguage.
     */
    private ArrayAdapter<String> spinnerLangArrayAdapter;
    /**
     * Sorted location names behind the location picker, in the same order as its items, so a
     * picker position indexes this list; it is null until the first service-times reply arrives.
     */
    private ArrayList<String> localizations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_lang_loc);
        mContext = this;
        // Except for the translation strings written in getTrans and the pushNotifications flag,
        // every preference here is written through Utils.encrypt and read back through
        // Utils.decrypt.
        prefs = getSharedPreferences("northrop", MODE_PRIVATE);
        // The progress stays visible until showLocationAndLanguage or a failure callback dismisses
        // it.
        progress.show();

        // Views must be looked up before initListeners attaches listeners to them, and initData
        // fills them only after that.
        initComponents();
        initListeners();
        initData();
    }


    @Override
    protected void setSystemBarColor() {
        Utils.setSystemBarMode(this, false);
    }

    private void initComponents() {
        langSpinner = findViewById(R.id.langSpinner);
        locationSpinner = findViewById(R.id.locationSpinner);
        btn_ok = findViewById(R.id.btn_lang_loc_ok);
    }

    private void initListeners() {

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int position, long id) {
                // Each selection starts a new languages request for the location at this position;
                // the reply replaces the language picker's items and the encrypted "languages"
                // preference.
                progress.show();
                // A fresh list is built for each request so items from an earlier location do not
                // carry over; it stays empty when the reply has no table, which empties the
                // language picker.
                final List<String> langs = new ArrayList<>();
                RestClient client = new RestClient();
                ApiService api = client.getApiService();
                // localizations was filled before the location adapter was set, so this position
                // maps to the same name the picker shows.
                api.getLanguages("GetLanguages",
                        Utils.decrypt(prefs.getString("token", "")), App._instance.company, localizations.get(position),
                        new Callback<CallbackLanguages>() {
                            @Override
                            public void success(CallbackLanguages languages, Response response) {
                                if (languages.getTable() != null) {
                                    List<LangMap> langMaps = new ArrayList<>();
                                    for (Language l : languages.getTable()) {
                                        langMaps.add(new LangMap(l.getIsoone(), l.getName_International(), l.getGMS_Code()));
                                        // Each item reads as a name with the code in parentheses,
                                        // e.g. "French (FR)"; the OK button later pulls the code
                                        // back out of the parentheses.
                                        langs.add(l.getName_International() + " (" + l.getGMS_Code() + ")");
                                    }

                                    Gson gson = new Gson();
                                    // The whole list is stored as encrypted JSON of LangMap
                                    // entries built from isoone, the international name and the
                                    // GMS code.
                                    String langsJson = gson.toJson(langMaps);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("languages", Utils.encrypt(langsJson));
                                    editor.commit();
                                }
                                spinnerLangArrayAdapter.clear();
                                spinnerLangArrayAdapter.addAll(langs);
                                langSpinner.setAdapter(spinnerLangArrayAdapter);
                                progress.dismiss();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // On failure the language picker keeps its previous items.
                                progress.dismiss();
                            }
                        });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        btn_ok.setOnClickListener(view -> {
            // save lang
            SharedPreferences.Editor editor = prefs.edit();
            // An empty picker has no selection; it is read as "", which getTexts treats as English.
            String lang = langSpinner.getSelectedItem() == null ? "" : langSpinner.getSelectedItem().toString();
            // Keeps the text inside the last pair of parentheses: "French (FR)" gives "FR", and "A
            // (B) (FR)" also gives "FR"; a label without parentheses is saved unchanged.
            Pattern patternLang = Pattern.compile("\\(([^)]+)\\)");
            Matcher matcher = patternLang.matcher(lang);
            while (matcher.find()) {
                lang = matcher.group(1);
            }
            editor.putString("lang", Utils.encrypt(lang));
            // getTexts below uses this code, and it may still overwrite the stored "lang"
            // preference with the code the server matched.
            App._instance.lang = lang;
            editor.putString("location", Utils.encrypt(locationSpinner.getSelectedItem() == null ? "" : locationSpinner.getSelectedItem().toString()));
            // This commit writes lang, location and ssolang together; it must run before
            // updateSettings and getTexts, because both read those preferences back.
            editor.putString("ssolang", Utils.encrypt("1")).commit();
            // update settings on the app and the server
            updateSettings();
            // The progress is dismissed at the end of the chain, either in loggedIn or in a
            // failure or empty-definition branch.
            progress.show();
            getTexts(App._instance.lang, Utils.decrypt(prefs.getString("token", "")));
        });
    }

    private void initData() {
        getInfosForLocationPicker();
    }

    /**
     * Resolves the chosen language against the languages offered for the saved location, stores
     * the matched GMS code as "lang" and continues with getTrans using that language's isoone
     * code. A null or empty lang counts as "EN".
     */
    private void getTexts(final String lang, final String token) {
        RestClient client = new RestClient();

        final ApiService api = client.getApiService();
        final String requestedLang = lang == null || "".equals(lang) ? "EN" : lang;


        try {
            // The saved location is URL-encoded as UTF-8 before it is sent; if encoding throws,
            // only the stack trace is printed and no request is made.
            api.getLanguages("GetLanguages", token, App._instance.company,
                    URLEncoder.encode(Utils.decrypt(prefs.getString("location", "")), "UTF-8"), new Callback<CallbackLanguages>() {
                        @Override
                        public void success(CallbackLanguages languages, Response response) {
                            if (languages.getTable() != null) {
                                List<LangMap> langs = new ArrayList<>();
                                for (Language l : languages.getTable()) {
                                    langs.add(new LangMap(l.getIsoone(), l.getName_International(), l.getGMS_Code()));
                                }

                                Gson gson = new Gson();
                                String langsJson = gson.toJson(langs);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("languages", Utils.encrypt(langsJson));
                                editor.commit();

                                Language foundLang = new Language("EN", "en");
                                // The starting value is the first server entry, or the fallback
                                // built from "EN" and "en" when the table is empty.
                                if (languages.getTable().size() > 0) foundLang = languages.getTable().get(0);
                                // the last matching language wins; English only when no language matches
                                boolean englishLangAlreadyFound = false;
                                for (Language l : languages.getTable()) {
                                    if (l.getGMS_Code().equals("EN"))
                                        englishLangAlreadyFound = true;
                                    if (l.getGMS_Code().contains(requestedLang.toUpperCase())) {
                                        foundLang = l;
                                        englishLangAlreadyFound = false;
                                    }
                                }
                                // Matching is by substring on upper-case codes. With [EN, FR] and
                                // "fr" the result is FR. With [FR, EN] and "DE" nothing matches
                                // and EN was seen, so the fallback is used. With [FR] and "DE"
                                // there is no EN, so the first entry FR is kept. Rechecking
                                // foundLang keeps a match that EN followed in the list, e.g. [FR,
                                // EN] with "FR" stays FR.
                                if (englishLangAlreadyFound && !foundLang.getGMS_Code().contains(requestedLang.toUpperCase())) {
                                    foundLang = new Language("EN", "en");
                                }
                                prefs.edit().putString("lang", Utils.encrypt(foundLang.getGMS_Code())).commit();
                                getTrans(token, api, foundLang.getIsoone());
                            } else {
                                // Without a table, "EN" is used for both the preference and the
                                // translations request.
                                prefs.edit().putString("lang", Utils.encrypt("EN")).commit();
                                getTrans(token, api, "EN");

                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // On failure the chain ends here: an error message chosen by network
                            // state is shown and the user stays on this screen.
                            Log.i("ERROR", "error: " + retrofitError.getMessage());
                            if (!Utils.isNetworkConnected(mContext))
                                Utils.displayErrorNetwork(mContext);
                            else Utils.displayErrorGeneric(mContext);
                            progress.dismiss();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the translations for cultureCode under their reference names and the English ones
     * under "EN:"-prefixed names, both URL-decoded from UTF-8. It moves on to service definitions
     * whether or not the request succeeds.
     */
    private void getTrans(final String token, final ApiService api, String cultureCode) {
        // One editor collects every string so they are all written by the single commit after both
        // loops.
        final SharedPreferences.Editor editor = prefs.edit();

        api.getTranslations("GetTranslations", token, cultureCode, new Callback<CallbackTranslations>() {
            @Override
            public void success(CallbackTranslations tr, Response response) {

                if (tr.getRequestedLang().getTable() != null) {
                    for (Text t : tr.getRequestedLang().getTable()) {
                        try {
                            editor.putString(t.getRefName(), URLDecoder.decode(t.getRefValue(), "UTF-8"));
                        } catch (Exception e) {
                            // A value that cannot be decoded is logged and skipped, and the loop
                            // carries on with the rest.
                            Log.e("DECODELANG", e.getMessage());
                        }
                    }
                }

                for (Text t : tr.getEN().getTable()) {
                    try {
                        editor.putString("EN:" + t.getRefName(), URLDecoder.decode(t.getRefValue(), "UTF-8"));
                    } catch (Exception e) {
                        Log.e("DECODELANG", e.getMessage());
                    }
                }
                editor.commit();

                getServiceDefinitions(App._instance.company);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                getServiceDefinitions(App._instance.company);
            }
        });
    }


    /**
     * Loads the service definitions for the company and saved location into
     * App._instance.servicesTable. Only a non-empty table lets the chain go on to getServiceTimes;
     * otherwise a toast names the company and the user stays here.
     */
    public void getServiceDefinitions(final String company) {
        RestClient client = new RestClient();

        final ApiService api = client.getApiService();
        api.getServiceDefinitionFallback("GetServiceDefinitionFallback", company, Utils
                        .decrypt(prefs.getString("location", "")),
                Utils.decrypt(prefs.getString("token", "")), new Callback<ServicesTable>() {
                    @Override
                    public void success(ServicesTable serviceDefinitions, Response response) {
                        App._instance.servicesTable = serviceDefinitions;
                        if (serviceDefinitions != null && serviceDefinitions.getTable() != null && serviceDefinitions.getTable().size() > 0) {
                            getServiceTimes(company);
                        } else {
                            progress.dismiss();
                            ToastCV.makeDarkAndShow(mContext, "SERVICE DEFINITION is not yet configured for the company " + company
                                    + ", please contact your administrator");
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e("failure", "retrofit error " + retrofitError);

                        if (!Utils.isNetworkConnected(mContext))
                            Utils.displayErrorNetwork(mContext);
                        else Utils.displayErrorGeneric(mContext);
                        progress.dismiss();
                    }
                });
    }

    /**
     * Rebuilds App._instance.servicesTimes from the company's service times, then opens the main
     * screen through loggedIn whether the request succeeds or fails.
     */
    public void getServiceTimes(final String company) {
        Callback<CallbackServiceTimes> callback = new Callback<CallbackServiceTimes>() {
            @Override
            public void success(CallbackServiceTimes serviceTimesTable, Response response) {
                // A new map is made each time, so locations from an earlier reply do not remain.
                App._instance.servicesTimes = new ArrayMap<>();
                List<ServiceTime> servicesList = serviceTimesTable.getTable();

                int i = 0;
                String loc = "";
                if (servicesList != null) {
                    for (ServiceTime serviceTime : servicesList) {
                        try {
                            // Keys are the URL-decoded location names; a later entry with the same
                            // decoded name replaces the earlier one.
                            loc = URLDecoder.decode(serviceTime.getLocation(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            loc = "";
                        }

                        // Only the first entry can seed the "location" preference, and only when
                        // no location is saved yet.
                        if (i == 0) {
                            if (Utils.decrypt(prefs.getString("location", "")).contentEquals(""))
                                prefs.edit().putString("location", Utils.encrypt(loc)).commit();
                        }
                        i++;
                        App._instance.servicesTimes.put(loc, serviceTime);
                    }
                }

                // i counts the entries seen, so 0 means a null or empty list. The saved location
                // is then forced to "default", with a placeholder ServiceTime(1, 0, "default"), so
                // the map is never empty after a success.
                if (i == 0) {
                    prefs.edit().putString("location", Utils.encrypt("default")).commit();
                    App._instance.servicesTimes.put("default", new ServiceTime(1, 0, "default"));
                }
                loggedIn();
            }

            @Override
            public void failure(RetrofitError error) {
                loggedIn();
            }
        };

        RestClient client = new RestClient();
        ApiService api = client.getApiService();
        api.getServiceTimes("GetServiceTimes", Utils.decrypt(prefs.getString("token", "")), company, callback);
    }

    /**
     * Fills both pickers at start. It builds App._instance.servicesTimes the same way
     * getServiceTimes does, sorts the keys into localizations, requests the languages of the first
     * sorted location and passes both lists to showLocationAndLanguage.
     */
    public void getInfosForLocationPicker() {
        // The inner languages callback appends to this list before the pickers are shown.
        final ArrayList<String> langs = new ArrayList<>();
        Callback<CallbackServiceTimes> callback = new Callback<CallbackServiceTimes>() {
            @Override
            public void success(CallbackServiceTimes serviceTimesTable, Response response) {
                App._instance.servicesTimes = new ArrayMap<>();
                List<ServiceTime> servicesList = serviceTimesTable.getTable();

                int i = 0;
                String loc = "";
                if (servicesList != null) {
                    for (ServiceTime serviceTime : servicesList) {
                        try {
                            loc = URLDecoder.decode(serviceTime.getLocation(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            loc = "";
                        }

                        if (i == 0) {
                            if (Utils.decrypt(prefs.getString("location", "")).contentEquals(""))
                                prefs.edit().putString("location", Utils.encrypt(loc)).commit();
                        }

                        i++;
                        App._instance.servicesTimes.put(loc, serviceTime);
                    }
                }

                if (i == 0) {
                    prefs.edit().putString("location", Utils.encrypt("default")).commit();
                    App._instance.servicesTimes.put("default", new ServiceTime(1, 0, "default"));
                }


                // Sorted in natural String order, which puts upper-case names before lower-case
                // ones, e.g. "Zurich" before "default".
                localizations = new ArrayList<>(App._instance.servicesTimes.keySet());
                Collections.sort(localizations);

                //fill the location spinner and langspinner

                RestClient client = new RestClient();
                ApiService api = client.getApiService();

                //fill the lang spinner corresponding to the first location
                if (localizations != null && !localizations.isEmpty())
                    api.getLanguages("GetLanguages",
                            Utils.decrypt(prefs.getString("token", "")), App._instance.company, localizations.get(0),
                            new Callback<CallbackLanguages>() {
                                @Override
                                public void success(CallbackLanguages languages, Response response) {
                                    if (languages.getTable() != null) {
                                        List<LangMap> langMaps = new ArrayList<>();
                                        for (Language l : languages.getTable()) {
                                            langMaps.add(new LangMap(l.getIsoone(), l.getName_International(), l.getGMS_Code()));
                                            langs.add(l.getName_International() + " (" + l.getGMS_Code() + ")");
                                        }

                                        Gson gson = new Gson();
                                        String langsJson = gson.toJson(langMaps);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("languages", Utils.encrypt(langsJson));
                                        editor.commit();
                                    }
                                    // Both pickers are filled together, only after the languages
                                    // reply; with a null table the language list is empty.
                                    showLocationAndLanguage(langs, localizations);
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    // If the languages request fails, the pickers are never
                                    // filled; the error is shown and the progress is dismissed.
                                    if (!Utils.isNetworkConnected(mContext))
                                        Utils.displayErrorNetwork(mContext);
                                    else Utils.displayErrorGeneric(mContext);
                                    progress.dismiss();
                                }
                            });

            }

            @Override
            public void failure(RetrofitError error) {
                if (!Utils.isNetworkConnected(mContext))
                    Utils.displayErrorNetwork(mContext);
                else Utils.displayErrorGeneric(mContext);
                progress.dismiss();
            }
        };

        RestClient client = new RestClient();
        ApiService api = client.getApiService();
        api.getServiceTimes("GetServiceTimes", Utils.decrypt(prefs.getString("token", "")), App._instance.company, callback);
    }

    /**
     * Sends the saved token, language, URL-encoded location, push setting and company to the
     * server. The push setting defaults to on and is sent as "1" or "0". The reply is ignored and
     * a failure is only logged, so the OK flow never waits on it.
     */
    private void updateSettings() {
        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("updateUserSettingsError", "KO : " + error.toString());
            }
        };

        RestClient client = new RestClient();
        try {
            client.getApiService().updateUserSettings("UpdateUserSettings", Utils.decrypt(prefs.getString("token", "")),
                    Utils.decrypt(prefs.getString("lang", "EN")),
                    URLEncoder.encode(Utils.decrypt(prefs.getString("location", "")), "UTF-8"),
                    prefs.getBoolean("pushNotifications", true) ? "1" : "0", App._instance.company, callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void showLocationAndLanguage(ArrayList<String> langs, ArrayList<String> locations) {
        //Location
        ArrayAdapter<String> spinnerLocationArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, locations);
        spinnerLocationArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The position selected in this picker indexes localizations, which the location listener
        // relies on.
        locationSpinner.setAdapter(spinnerLocationArrayAdapter);
        //Langs

        spinnerLangArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, langs);

        // The language picker gets a second adapter over the same langs list; the field adapter
        // from the line above is the one the location listener later clears, refills and installs.
        ArrayAdapter<String> spinnerLangArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, langs);

        spinnerLangArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langSpinner.setAdapter(spinnerLangArrayAdapter);

        // The app-wide language defaults to "EN" only when nothing has set it earlier.
        if (App._instance.lang == null)
            App._instance.lang = "EN";

        // The first language of the first location starts selected.
        langSpinner.setSelection(0);
        String curLoc = Utils.decrypt(prefs.getString("location", ""));

        progress.dismiss();
        Log.d("CURINFOS", "loc is " + curLoc);

    }

    /**
     * Ends this screen by opening MainActivity and finishing, so pressing back does not return to
     * the pickers.
     */
    private void loggedIn( ) {
        progress.dismiss();

        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
