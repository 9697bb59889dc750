/*
 * Process-wide singleton that owns the rescue SDK session and its event bus. createSession builds
 * a session with camera streaming enabled and stores it when the factory callback fires.
 * startSession must run after that callback, since it reads the session's event bus, registers a
 * new RescueLensHandler and connects with a pin code. finishRescueLensSession requests a
 * disconnect; the resulting event leads the handler to call cleanParams, which unregisters it and
 * nulls the session, so createSession is needed again.
 */
package net.drarimex.northrop.utils.resquelens;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.SessionFactory;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;

import net.drarimex.northrop.App;
import net.drarimex.northrop.activities.VideoSupportActivity;

public class RescueLensManager {

    /**
     * Built eagerly when the class loads, so App.getContext() must already work at that point.
     */
    private static final RescueLensManager instance = new RescueLensManager();
    private SharedPreferences prefs;
    public static View.OnClickListener disconnectListener;
    public static IVideoSupport iVideoSupport;
    public CameraStreamingExtension cameraStreamingExtension;
    public TextView connectionStatus_tv;
    public Button connectionStatus_btn;
    public RescueLensHandler rescueLensHandler;
    public Session session = null;
    public EventDispatcher bus = null;

    private RescueLensManager() {
        prefs = App.getContext().getSharedPreferences("northrop", Context.MODE_PRIVATE);
    }

    public static RescueLensManager getInstance() {

        // A new listener is assigned on every call. It reads iVideoSupport only when clicked, so
        // that field must be set before a click rather than before this call.
        disconnectListener = v -> iVideoSupport.onBack();

        return instance;
    }

    public void createSession() {
        final SessionFactory sessionFactoryBuilder = SessionFactory.newInstance();
        // Create session with camera streaming extension
        sessionFactoryBuilder.useExtension(CameraStreamingExtension.class);
        SessionFactory.SessionCreationCallback callback = createdSession -> {
            this.session = createdSession;
        };

        final String developerKey = "YOUR_RESCUE_LENS_API_KEY";
        sessionFactoryBuilder.create(App.getContext(), developerKey, callback);
    }

    public void startSession(String actor, String pinCode, TextView connectionStatus_tv, Button connectionStatus_btn, Button endSession_btn, VideoSupportActivity vsa) {
        final SessionConfig sessionConfig = SessionConfig.createWithPinCode(pinCode);
        // This throws a NullPointerException if called before the createSession callback has
        // stored a session.
        bus = session.getEventBus();
        rescueLensHandler = new RescueLensHandler(connectionStatus_tv, connectionStatus_btn, endSession_btn, disconnectListener, vsa, prefs);
        bus.add(rescueLensHandler);

        // run() is called directly, so connect happens synchronously on the calling thread.
        new Runnable() {
            public void run() {
                session.connect(sessionConfig);
            }
        }.run();
    }

    void setConnectionViews(Button connectionStatus_btn, TextView connectionStatus_tv)
    {
        this.connectionStatus_btn = connectionStatus_btn;
        this.connectionStatus_tv = connectionStatus_tv;
    }

    public void finishRescueLensSession()
    {
        if(session !=null)
            session.disconnect();
    }

    void cleanParams()
    {
        if(cameraStreamingExtension != null) cameraStreamingExtension.stopRendering();
        cameraStreamingExtension = null;
        // Removing the handler stops further events from reaching it, so bus is checked before it
        // is nulled.
        if(bus!=null) bus.remove(rescueLensHandler);
        bus=null;
        session=null;
        connectionStatus_tv=null;
        connectionStatus_btn=null;
        rescueLensHandler=null;
    }

}
