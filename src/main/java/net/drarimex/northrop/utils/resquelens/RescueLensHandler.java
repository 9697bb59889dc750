/*
 * Subscribes to rescue SDK connection events and updates a status label and two buttons to match
 * each session state. Connecting disables the connection button. Connected re-enables it and swaps
 * its click action to the disconnect listener, then hides it and shows the end-session button.
 * Disconnected stops camera rendering and drops this handler's view references, and the manager
 * singleton then unregisters the handler and clears its session. A connection error shows a toast
 * and hands control back to the activity.
 */
package net.drarimex.northrop.utils.resquelens;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectingEvent;
import com.mivilin.rescuesdk.api.session.event.ConnectionErrorEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;

import net.drarimex.northrop.App;
import net.drarimex.northrop.activities.VideoSupportActivity;
import net.drarimex.northrop.utils.Utils;

public class RescueLensHandler {

    public VideoSupportActivity vsa;
    String lang;
    public Button endSession_btn;
    public Button connectionMng_btn;
    View.OnClickListener disconnectListener;
    public TextView connectionStatus_tv;
    private SharedPreferences prefs;


    public RescueLensHandler(TextView connectionStatus_tv, Button connectionMng_btn, Button endSession_btn, View.OnClickListener disconnectListener, VideoSupportActivity vsa, SharedPreferences prefs)
    {
        this.connectionStatus_tv = connectionStatus_tv;
        this.connectionMng_btn = connectionMng_btn;
        this.endSession_btn = endSession_btn;
        this.disconnectListener = disconnectListener;
        this.vsa = vsa;
        this.prefs = prefs;
    }

    @Subscribe
    public void onConnectingEvent(ConnectingEvent connectingEvent) {

        getLang();
        //update status TextView
        connectionStatus_tv.setText(Utils.getTranslation("Connecting", prefs));
        connectionMng_btn.setText(Utils.getTranslation("StartingSession", prefs));
        connectionMng_btn.setEnabled(false); //and disable this button to avoid double connect request events
        // Keeps the manager's copies of the button and label pointing at the same widgets this
        // handler just updated.
        RescueLensManager.getInstance().setConnectionViews(connectionMng_btn, connectionStatus_tv);

    }

    @Subscribe
    public void onConnectedEvent(ConnectedEvent connectedEvent) {

        getLang();
        //update status TextView
        connectionStatus_tv.setText(Utils.getTranslation("Connected", prefs));
        //and the button:
        connectionMng_btn.setText(Utils.getTranslation("Disconnect", prefs));
        connectionMng_btn.setEnabled(true);
        //change action to trigger disconnect request event
        connectionMng_btn.setOnClickListener(disconnectListener);
        // The button is hidden right after being set up as a disconnect button, leaving the
        // end-session button as the visible control.
        connectionMng_btn.setVisibility(View.GONE);
        endSession_btn.setVisibility(View.VISIBLE);
        RescueLensManager.getInstance().setConnectionViews(connectionMng_btn, connectionStatus_tv);

    }

    @Subscribe
    public void onDisconnectedEvent(DisconnectedEvent disconnectedEvent) {

        getLang();

        // The manager's cleanParams, reached through clearParams below, checks and stops the same
        // extension again before nulling it.
        if(RescueLensManager.getInstance().cameraStreamingExtension != null)
            RescueLensManager.getInstance().cameraStreamingExtension.stopRendering();

        connectionStatus_tv.setText(Utils.getTranslation("Disconnected", prefs));
        connectionMng_btn.setVisibility(View.GONE);
        endSession_btn.setVisibility(View.VISIBLE);

        // Runs last because it nulls the view fields used above. Through the manager, it also
        // removes this handler from the bus and drops the session.
        clearParams();

    }

    @Subscribe
    public void onErrorEvent(ConnectionErrorEvent connectionErrorEvent) {

        // Any connection error is reported to the user as an invalid pin code, whatever its cause.
        Toast.makeText(App.getContext(), "Please, enter a valid pin code", Toast.LENGTH_LONG).show();
        vsa.reLaunchAtPincodeError();

    }

    // selected language, falling back to the default one, as a "lang:" prefix
    void getLang()
    {
        // For example, if "lang" is absent and "defaultLang" holds "fr", lang becomes "fr:". If
        // neither is stored, it becomes ":".
        lang = prefs.getString("lang", prefs.getString("defaultLang", "")) + ":";
    }

    public void clearParams()
    {
        // Only these three fields are cleared here, while endSession_btn, vsa and prefs stay set.
        connectionMng_btn = null;
        connectionStatus_tv = null;
        disconnectListener = null;

        RescueLensManager.getInstance().cleanParams();
    }
}
