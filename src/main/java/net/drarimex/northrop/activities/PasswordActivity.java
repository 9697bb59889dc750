/*
 * Signs a user in with a password, then runs a chain of server calls that prepares the session
 * before opening the next screen. A submit sends the login request; on success the login row is
 * written, encrypted, to the "northrop" preferences, and each callback starts the next request in
 * turn: languages, translations, service definitions, service times, menu, and finally loggedIn.
 * The steps share state through those preferences (token, location, lang) and through fields on
 * App._instance, so each step reads what an earlier one stored. The progress indicator stays up
 * across the whole chain. It is dismissed in loggedIn or in a failure branch that stops the chain,
 * while failures of translations, service times and menu still move on to the next step.
 */
package net.drarimex.northrop.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.model.CallbackLanguages;
import net.drarimex.northrop.model.CallbackServiceTimes;
import net.drarimex.northrop.model.CallbackTranslations;
import net.drarimex.northrop.model.LangMap;
import net.drarimex.northrop.model.Language;
import net.drarimex.northrop.model.Login;
import net.drarimex.northrop.model.LoginTable;
import net.drarimex.northrop.model.MenuTable;
import net.drarimex.northrop.model.ServiceTime;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.model.Text;
import net.drarimex.northrop.model.ValidatePhoneEmail;
import net.drarimex.northrop.rest.ApiService;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PasswordActivity extends BaseActivity {
    /**
     * Email and phone come from the Intent extras of the starting screen and are sent unchanged
     * with the login and new-code requests.
     */
    private String email;
    private String phone;
    private String password;
    private Context mContext;
    private EditText password_et;
    private SharedPreferences prefs;
    private boolean isConnection;
    /**
     * Token and menu id copied from the login row; getDynaMenuDefinition reads these fields rather
     * than the preferences.
     */
    private String token;
    private String menu;
    /**
     * Counts wrong-password replies for this activity instance only; it starts again at zero when
     * the screen is recreated.
     */
    private int numFails = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Iconify.with(new FontAwesomeModule());

        // The same private preferences file that the later steps read the token, location and
        // language back from.
        prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

        mContext = this;
        initComponents();
    }

    @Override
    protected void setSystemBarColor() {
        Utils.setSystemBarMode(this, false);
    }

    private void initComponents() {
        // getStringExtra returns null when the extra was not put on the Intent.
        email = getIntent().getStringExtra("email");
        phone = getIntent().getStringExtra("phone");
        password_et = findViewById(R.id.password);
    }

    @SuppressWarnings("unused")
    public void submitClicked(View view) {
        Utils.hideKeyboard(this, view);
        tryToLogin();
    }

    public void tryToLogin() {
        // Stays shown through the whole request chain and is dismissed only where that chain ends
        // or fails.
        progress.show();

        String location = Utils.decrypt(prefs.getString("location", ""));

        password = password_et.getText().toString();
        // With an empty password no request is made, and the progress indicator is dismissed here
        // so the screen is not left blocked.
        if (!password.isEmpty()) {
            RestClient client = new RestClient();
            Log.e("SPXLOGIN", "Checklogin... Company: " + App._instance.company + " and location: " + location);
            // The app version and OS values sent here are also refreshed from the device in the
            // success handler below.
            client.getApiService().checkLogin("CheckLogin", email, password, phone, App._instance.R_MOBILE_APP_V, App._instance.R_MOBILE_OS, App._instance.R_MOBILE_OS_V, App._instance.company, getLoginCallback());
        } else {
            ToastCV.makeDarkAndShow(mContext, "Please enter a password");
            progress.dismiss();
        }
    }

    private Callback<LoginTable> getLoginCallback() {
        return new Callback<LoginTable>() {

            @Override
            public void success(LoginTable loginTable, Response response) {

                // Only the first row of the login table is used; a null or empty table or a null
                // row counts as a wrong password.
                if (loginTable != null && loginTable.getTable() != null && !loginTable.getTable().isEmpty() && loginTable.getTable().get(0) != null) {

                    // Only this first row is read; any further rows in the table are ignored.
                    Login login = loginTable.getTable().get(0);
                    SharedPreferences.Editor editor = prefs.edit();
                    Random rand = new Random();
                    int randomNum = rand.nextInt(100);
                    editor.putString("email", Utils.encrypt(login.getEmail()));
                    editor.putString("email" + "_copy", Utils.encrypt(login.getEmail()));
                    editor.putString("gms_user", Utils.encrypt(login.getEmail() + "-" + randomNum));
                    editor.putString("firstName", Utils.encrypt(login.getFirstName()));
                    editor.putString("lastName", Utils.encrypt(login.getLastName()));
                    editor.putString("quickswitch", Utils.encrypt(login.getBool_quickSwitch()));
                    // Only the plus sign is stripped, e.g. "+123" is stored as "123".
                    editor.putString("phoneNumber", Utils.encrypt(phone.replace("+", "")));
                    editor.putString("token", Utils.encrypt(login.getToken()));
                    editor.putString("token" + "_copy", Utils.encrypt(login.getToken()));
                    editor.putString("select_menu", Utils.encrypt(login.getSelect_Menu()));
                    editor.putString("survey", Utils.encrypt(login.getSurvey()));
                    editor.putString("report", Utils.encrypt(login.getReport()));
                    editor.putString("location", Utils.encrypt(login.getLocation()));
                    // As on the login screen: language and location are chosen first unless both are set.
                    editor.putBoolean("selectLangLoc", login.getLocation() == null || login.getLocation().isEmpty()
                            || login.getLocation().equalsIgnoreCase("default") || login.getLang() == null || login.getLang().isEmpty());

                    // Kept in fields as well, because the menu request near the end of the chain
                    // takes them from here.
                    token = login.getToken();
                    menu = login.getSelect_Menu();

                    // commit writes synchronously, so getTexts and the later steps that read
                    // "token" and "location" from the preferences already see the new values.
                    editor.commit();

                    App app = App._instance;

                    //Setting the value of the language from the server
                    if (Utils.decrypt(prefs.getString("lang", "")).contentEquals("")) {
                        // Only runs when no language is saved yet; a language already stored on
                        // the device is kept instead of the server's.
                        editor.putString("lang", Utils.encrypt(login.getLang())).commit();
                        app.lang = login.getLang();
                    }
                    else app.lang = Utils.decrypt(prefs.getString("lang", ""));

                    //Setting the other variables
                    app.R_MOBILE = "1";
                    app.R_MOBILE_OS = "ANDROID";
                    // Device values sent with later requests: the Android release string and,
                    // below, the installed versionName.
                    app.R_MOBILE_OS_V = Build.VERSION.RELEASE;
                    PackageManager packageManager = getPackageManager();
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                        app.R_MOBILE_APP_V = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package cannot be looked up, an empty version string is sent.
                        app.R_MOBILE_APP_V = "";
                    }

                    // Fallback so getTexts always receives a language code; getTexts repeats the
                    // same check for its own argument.
                    if (app.lang == null || app.lang.length() <= 0)
                        app.lang = "EN";
                    editor.commit();


                    // Starts the chain; every later step is launched from the previous step's
                    // callback.
                    getTexts(app.lang, token);

                } else {
                    //wrong password
                    prefs.edit().putString("token", null).commit();
                    // The token is cleared above and the field emptied so the user types the
                    // password again.
                    password_et.setText("");
                    // The first three wrong replies (numFails 0, 1, 2) show the wrong-password
                    // message and raise the count to 3; from the fourth reply on, the unauthorized
                    // message is shown and the count stays at 3.
                    if (numFails >= 3) {
                        ToastCV.makeDarkAndShow(mContext, getString(R.string.login_unauthorized));
                    } else {
                        ToastCV.makeDarkAndShow(mContext, getString(R.string.login_wrong_password));
                        numFails++;
                    }
                    progress.dismiss();

                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e("failure", "retrofit error " + retrofitError);
                // The network check decides between the offline message and the generic error
                // message.
                isConnection = Utils.isNetworkConnected(mContext);
                if (!isConnection)
                    Utils.displayErrorNetwork(mContext);
                else Utils.displayErrorGeneric(mContext);
                progress.dismiss();
            }

        };
    }

    /**
     * Button handler that asks the server to send a new code for the same email and phone.
     */
    public void requestNewCodeClicked(View view) {
        validatePhoneEmail();
    }

    public void validatePhoneEmail() {
        RestClient client = new RestClient();

        // When offline no request is sent; only the network error is shown.
        isConnection = Utils.isNetworkConnected(mContext);
        if (!isConnection)
            Utils.displayErrorNetwork(mContext);
        else client.getApiService().validePhoneEmail("ValidatePhoneEmail", email, phone, App._instance.R_MOBILE_APP_V, App._instance.R_MOBILE_OS, App._instance.R_MOBILE_OS_V, new Callback<ValidatePhoneEmail>() {
            @SuppressWarnings("unused")
            @Override
            public void success(ValidatePhoneEmail confirmationCode, Response response) {
                // The response body is not read; success only confirms that the code was sent.
                ToastCV.makeDarkAndShow(mContext, "An activation code has been sent to your email address");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e("failure", "retrofit error " + retrofitError);
                isConnection = Utils.isNetworkConnected(mContext);
                if (!isConnection)
                    Utils.displayErrorNetwork(mContext);
                else Utils.displayErrorGeneric(mContext);

            }
        });
    }

    /**
     * Builds App._instance.servicesTimes, keyed by the URL-decoded location of each row, then
     * moves on to the menu step.
     */
    public void getServiceTimes(String company) {

        Callback<CallbackServiceTimes> callbackServicesTimes = new Callback<CallbackServiceTimes>() {
            @Override
            public void success(CallbackServiceTimes servicesTimes, Response response) {

                // The map is replaced on each success, so entries from an earlier run do not
                // remain.
                App._instance.servicesTimes = new ArrayMap<>();
                ArrayList<ServiceTime> data = servicesTimes.getTable();
                int i = 0;
                if (data != null) {
                    for (ServiceTime serviceTime : data) {
                        String location = "";
                        try {
                            // If decoding fails, location stays "" and the row is stored under the
                            // empty key.
                            location = URLDecoder.decode(serviceTime.getLocation(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The first row's location becomes the saved location, but only if none is
                        // saved yet.
                        if (i == 0 && Utils.decrypt(prefs.getString("location", "")).contentEquals(""))
                            prefs.edit().putString("location", Utils.encrypt(location)).commit();
                        i++;
                        App._instance.servicesTimes.put(location, serviceTime);
                    }
                }
                // i stays 0 when the table is null or empty; the saved location is then set to
                // "default", replacing any earlier one, and a placeholder entry is added under
                // that key.
                if (i == 0) {
                    prefs.edit().putString("location", Utils.encrypt("default")).commit();
                    App._instance.servicesTimes.put("default", new ServiceTime(1, 0, "default"));
                }
                // The menu step runs whether this request succeeds or fails.
                getDynaMenuDefinition();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                getDynaMenuDefinition();
            }

        };

        RestClient client = new RestClient();
        client.getApiService().getServiceTimes("GetServiceTimes", Utils.decrypt(prefs.getString("token", "")), company, callbackServicesTimes);
    }

    @SuppressWarnings("unused")
    public void getServiceDefinitions(final String company) {
        RestClient client = new RestClient();
        Callback<ServicesTable> callbackServicesTable = new Callback<ServicesTable>() {
            @Override
            public void success(ServicesTable servicesTable, Response response) {
                App._instance.servicesTable = servicesTable;
                if (servicesTable != null) {
                    if (servicesTable.getTable() != null && servicesTable.getTable().size() > 0) {
                        getServiceTimes(company);
                    } else {
                        progress.dismiss();
                        ToastCV.makeDarkAndShow(mContext, "SERVICE DEFINITION is not yet configured for the company " + company + ", please contact your administrator");
                    }
                } else {
                    progress.dismiss();
                    ToastCV.makeDarkAndShow(mContext, "SERVICE DEFINITION is not yet configured for the company " + company + ", please contact your administrator");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e("failure", "retrofit error " + retrofitError);
                isConnection = Utils.isNetworkConnected(mContext);
                if (!isConnection)
                    Utils.displayErrorNetwork(mContext);
                else Utils.displayErrorGeneric(mContext);
                progress.dismiss();
            }

        };

        // Location and token are read from the preferences, where the login step and getTexts
        // wrote them.
        String loc = Utils.decrypt(prefs.getString("location", ""));
        client.getApiService().getServiceDefinitionFallback("GetServiceDefinitionFallback", company, loc, Utils.decrypt(prefs.getString("token", "")), callbackServicesTable);

    }

    /**
     * Saves both translation sets through one editor with a single commit: the requested language
     * under its plain ref names, English under the "EN:" prefix, e.g. "EN:title".
     */
    private void getTrans(final String token, final ApiService apiService, final String cultureCode) {
        final SharedPreferences.Editor editor = prefs.edit();
        apiService.getTranslations("GetTranslations", token, cultureCode, new Callback<CallbackTranslations>() {

            @Override
            public void success(CallbackTranslations translations, Response response) {
                if (translations.getRequestedLang().getTable() != null) {
                    for (Text text : translations.getRequestedLang().getTable()) {
                        try {
                            // An entry that fails to decode is logged and skipped; the remaining
                            // entries are still stored.
                            editor.putString(text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                        } catch (Exception e) {
                            Log.e("DECODELANG", e.getMessage());
                        }
                    }
                }
                for (Text text : translations.getEN().getTable()) {
                    try {
                        editor.putString("EN:" + text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                    } catch (Exception e) {
                        Log.e("DECODELANG", e.getMessage());
                    }
                }
                editor.commit();
                // Service definitions are requested after success or failure, so login can finish
                // with whatever texts were stored earlier.
                getServiceDefinitions(App._instance.company);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                getServiceDefinitions(App._instance.company);
            }
        });
    }

    /**
     * Fetches the languages for the company and location, saves them as JSON, picks the language
     * to use and passes its iso code on to getTrans.
     */
    private void getTexts(String lang, final String token) {
        RestClient client = new RestClient();
        final ApiService apiService = client.getApiService();
        if (lang == null || "".equals(lang))
            lang = "EN";

        final String requestedLang = lang;

        String loc = "";
        try {
            // The saved location is URL-encoded before it is sent as a parameter.
            loc = URLEncoder.encode(Utils.decrypt(prefs.getString("location", "")), "UTF-8");
            apiService.getLanguages("GetLanguages", Utils.decrypt(prefs.getString("token", "")), App._instance.company, loc, new Callback<CallbackLanguages>() {
                @Override
                public void success(final CallbackLanguages langs, Response response) {
                    if (langs.getTable() != null) {
                        List<LangMap> map = new ArrayList<>();
                        for (Language language : langs.getTable())
                            map.add(new LangMap(language.getIsoone(), language.getName_International(), language.getGMS_Code()));
                        // The language list is kept encrypted as Gson JSON under "languages".
                        String json = new Gson().toJson(map);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("languages", Utils.encrypt(json));
                        editor.commit();
                        boolean isEnglish = false;
                        // The default choice is the first row, or English when the table is empty.
                        Language contender = new Language("EN", "en");
                        if (langs.getTable().size() > 0)
                            contender = langs.getTable().get(0);
                        // The last matching language wins; English only when no language matches
                        for (Language langTable : langs.getTable()) {

                            if (langTable.getGMS_Code().equals("EN"))
                                isEnglish = true;

                            // Matching is case-insensitive on the requested code only, e.g.
                            // requested "fr" becomes "FR" and matches a row whose GMS code is
                            // "FR".
                            if (langTable.getGMS_Code().contains(requestedLang.toUpperCase())) {
                                contender = langTable;
                                isEnglish = false;
                            }
                        }
                        // Example: rows "EN", "FR" and requested "DE": nothing matches, English
                        // was seen, and the first row is replaced by a plain English entry. With
                        // rows "FR", "ES" the first row "FR" is kept.
                        if (isEnglish && !contender.getGMS_Code().contains(requestedLang.toUpperCase()))
                            contender = new Language("EN", "en");

                        // The GMS code saved as "lang" is later sent as the menu culture code,
                        // while the iso code goes to the translations request.
                        prefs.edit().putString("lang", Utils.encrypt(contender.getGMS_Code())).commit();
                        getTrans(token, apiService, contender.getIsoone());
                    } else {
                        // With no language table the session falls back to English.
                        prefs.edit().putString("lang", Utils.encrypt("EN")).commit();
                        getTrans(token, apiService, "EN");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.i("ERROR", "error: " + error.getMessage());
                    isConnection = Utils.isNetworkConnected(mContext);
                    if (!isConnection)
                        Utils.displayErrorNetwork(mContext);
                    else Utils.displayErrorGeneric(mContext);
                    // The chain ends here; progress is dismissed and the user stays on this
                    // screen.
                    progress.dismiss();
                }

            });
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch is not expected to run.
            e.printStackTrace();
        }

    }

    /**
     * Last request of the chain; it uses the token and menu fields from login plus the location
     * and language stored in the preferences.
     */
    private void getDynaMenuDefinition() {

        Callback<MenuTable> callback = new Callback<MenuTable>() {
            @Override
            public void success(MenuTable table, Response response) {
                // The menu rows are stored on App; a failed request leaves App._instance.menu
                // unchanged and still logs the user in.
                App._instance.menu = table.getTable();
                loggedIn();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loggedIn();
            }
        };

        RestClient client = new RestClient();

        String appMenuType = App._instance.company;
        String loc = Utils.decrypt(prefs.getString("location", ""));
        String cultureCode = Utils.decrypt(prefs.getString("lang", ""));

        client.getApiService().getDynaMenuDefinition("GetDynaMenuDefinition", menu, token, appMenuType, loc, cultureCode, callback);
    }

    /**
     * The "selectLangLoc" flag set at login decides whether language and location are chosen
     * first; finish removes this screen from the back stack.
     */
    private void loggedIn() {
        progress.dismiss();
        if (prefs.getBoolean("selectLangLoc", false))
            startActivity(new Intent(mContext, SelectLangLocActivity.class));
        else
            startActivity(new Intent(mContext, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back opens the login screen explicitly and closes this one, instead of relying on the
        // default back navigation.
        startActivity(new Intent(mContext, LoginActivity.class));
        finish();
    }
}
