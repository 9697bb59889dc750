/*
 * Turns the flash on and off through a camera control object and tracks the state in a local flag,
 * so repeated calls in the same direction do nothing. Each real change issues the control call,
 * notifies the optional listener, updates the flag and dispatches the matching flashlight event.
 * The flag reflects only calls made through this object.
 */
package com.mivilin.rescuesdk.internal;

import com.google.inject.Inject;
import com.mivilin.mediaclientlibjava.MediaSession;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightTurnedOffEvent;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightTurnedOnEvent;

public class FlashControllerImpl implements FlashController {

    private final org.webrtc_lmi.a cameraControl;
    private final EventDispatcher eventDispatcher;
    private FlashListener listener;
    private boolean isOn;

    @Inject
    public FlashControllerImpl(EventDispatcher eventDispatcher,
                               org.webrtc_lmi.a cameraControl) {
        this.cameraControl = cameraControl;
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public void flashOn() {
        // This guard makes flashOn idempotent: a second call sends no command and dispatches no
        // event.
        if (isOn) {
            return;
        }
        cameraControl.iu();
        if (listener != null) {
            listener.onFlashOn();
        }
        // The flag is set after the listener runs, so isFlashOn still returns false from inside
        // onFlashOn.
        isOn = true;
        eventDispatcher.dispatch(new FlashlightTurnedOnEvent());
    }

    @Override
    public void flashOff() {
        if (!isOn) {
            return;
        }
        cameraControl.iv();
        if (listener != null) {
            listener.onFlashOff();
        }
        // Likewise, isFlashOn still returns true from inside onFlashOff.
        isOn = false;
        eventDispatcher.dispatch(new FlashlightTurnedOffEvent());
    }

    @Override
    public void setListener(FlashListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isFlashOn() {
        return isOn;
    }

    /**
     * Builds one controller for a given media session.
     */
    public interface FlashControllerFactory {
        FlashController create(MediaSession mediaSession);
    }
}
