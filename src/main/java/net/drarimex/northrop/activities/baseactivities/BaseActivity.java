/*
 * Lets screens that need a logged-in session confirm it with the server. checkToken decrypts the
 * token and email stored in the "northrop" preferences and sends them with the app version, OS
 * details and company to the CheckLogin call. The session ends when the reply is null or has no
 * first row, or when the request fails and Utils.checkAndDisplayConnection returns true. Ending it
 * shows a toast, clears every stored preference and replaces this screen with LoginActivity.
 */
package net.drarimex.northrop.activities.baseactivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import net.drarimex.northrop.App;
import net.drarimex.northrop.activities.LoginActivity;
import net.drarimex.northrop.model.LoginTable;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseActivity extends RootActivity {
    /**
     * Inside the anonymous Callback, this refers to the callback, so the failure branch uses this
     * activity reference instead; it is set in onCreate, so checkToken must run after onCreate.
     */
    private BaseActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public void checkToken(){
        // A missing key is read as an empty string before it is decrypted.
        String savedToken = Utils.decrypt(getSharedPreferences("northrop", Context.MODE_PRIVATE).getString("token", ""));
        String email = Utils.decrypt(getSharedPreferences("northrop", Context.MODE_PRIVATE).getString("email_copy", ""));

        new RestClient().getApiService().checkLoginWithToken("CheckLogin", email , "", savedToken,
                App._instance.R_MOBILE_APP_V,
                App._instance.R_MOBILE_OS,
                App._instance.R_MOBILE_OS_V,
                App._instance.company, new Callback<LoginTable>() {
                    @Override
                    public void success(LoginTable loginTable, Response response) {

                        // Any null level or an empty table in the reply ends the session.
                        if(loginTable == null || loginTable.getTable() == null || loginTable.getTable().isEmpty() || loginTable.getTable().get(0) == null){
                            onSessionExpired();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // When the helper returns false, the stored session is kept and the user
                        // stays on this screen.
                        if(Utils.checkAndDisplayConnection(instance)){
                            onSessionExpired();
                        }

                    }
                });
    }

    private void onSessionExpired(){
        Toast.makeText(this,"Your session has expired. Please login again." , Toast.LENGTH_SHORT).show();
        // clear() wipes every key in the "northrop" file, not only the token and email.
        getSharedPreferences("northrop", Context.MODE_PRIVATE).edit().clear().apply();
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        // Finishing this activity keeps the back button from returning to a screen whose session
        // has ended.
        finish();
    }
}
