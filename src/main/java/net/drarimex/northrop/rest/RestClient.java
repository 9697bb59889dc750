/*
 * Builds the Retrofit ApiService on an OkHttp client whose TLS socket factory comes from the
 * pinned context in KeyPinStore, with a Gson converter for responses. One constructor targets any
 * given base URL. The no-argument one targets BASE_URL and first saves that URL in shared
 * preferences. Any failure during setup is caught and printed, which leaves getApiService
 * returning null.
 */
package net.drarimex.northrop.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import net.drarimex.northrop.App;
import net.drarimex.northrop.pinning.KeyPinStore;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class RestClient {

    public static final String URL = "https://api.contactcenter.example/";
    public static final String ENDPOINT = "/RemoteAPI.aspx";
    /**
     * The no-argument constructor uses this both as its endpoint and as the value stored in
     * preferences.
     */
    public static final String BASE_URL = URL + ENDPOINT;
    private ApiService apiService;

    /**
     * Also attaches an OkHttp logging interceptor at BASIC level, so requests are logged by OkHttp
     * as well as by the RestAdapter.
     */
    public RestClient(String baseUrl) {

        Context context = App._instance.getApplicationContext();

        try {

            KeyPinStore keyPinStore = KeyPinStore.getInstance(context);
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Request bodies carry passwords and tokens, so they are not logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            // Dates are parsed as year-month-day hour:minute:second, with hyphens, a space and
            // colons. With HTML escaping off, characters such as < and & stay literal in
            // serialized JSON.
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .setDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss")
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient();
            // Without this line, TLS would fall back to the platform's default trust store instead
            // of the bundled certificates.
            okHttpClient.setSslSocketFactory(keyPinStore.getContext().getSocketFactory());
            okHttpClient.interceptors().add(interceptor);

            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setClient(new OkClient(okHttpClient))
                    .setEndpoint(baseUrl)
                    .setConverter(new GsonConverter(gson));

            RestAdapter adapter = builder.build();
            apiService = adapter.create(ApiService.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RestClient() {

        Context context = App._instance.getApplicationContext();

        try {

            KeyPinStore keyPinStore = KeyPinStore.getInstance(context);
            SharedPreferences pref = context.getSharedPreferences("northrop", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Stores whatever Utils.encrypt returns for BASE_URL. commit writes synchronously,
            // before the adapter is built.
            editor.putString("remoteURL", Utils.encrypt(BASE_URL));
            editor.commit();

            Log.i("URL", BASE_URL);

            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .setDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss")
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient();

            okHttpClient.setSslSocketFactory(keyPinStore.getContext().getSocketFactory());

            // Request bodies carry passwords and tokens, so they are not logged
            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setClient(new OkClient(okHttpClient))
                    .setEndpoint(BASE_URL)
                    .setConverter(new GsonConverter(gson));

            RestAdapter adapter = builder.build();
            apiService = adapter.create(ApiService.class);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns null when the constructor's setup threw.
     */
    public ApiService getApiService() {
        return apiService;
    }
}
