package com.mivilin.rescuesdk.api.ext;

import android.content.Context;
import android.view.WindowManager;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.CameraCapturer;
import com.mivilin.rescuesdk.internal.CaptureFormatSelector;
import com.mivilin.rescuesdk.internal.ViewScaler;
import com.mivilin.rescuesdk.internal.WindowAspectRatioProvider;

import org.webrtc_lmi.CameraEnumerationAndroid.CaptureFormat;
import org.webrtc_lmi.CameraEnumerator;
import org.webrtc_lmi.SurfaceTextureHelper;

/**
 * Session extension that shares the device camera: startRendering opens it, stopRendering
 * releases it.
 */
public class CameraStreamingExtension {

    private final Context context;
    private final EventDispatcher eventDispatcher;
    private CameraCapturer capturer;

    public CameraStreamingExtension(Context context, EventDispatcher eventDispatcher) {
        this.context = context;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Opens the first camera in the format closest to the window's aspect ratio, and scales the
     * view to that format. A capture already running is released first.
     */
    public void startRendering(CameraStreamView view) {
        stopRendering();
        CameraEnumerator enumerator = new CameraEnumerator();
        String cameraName = enumerator.getDeviceNames()[0];
        CaptureFormatSelector selector = new CaptureFormatSelector(
                new WindowAspectRatioProvider((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)));
        CaptureFormat format = selector.selectDefault(enumerator.getSupportedFormats(cameraName));

        capturer = new CameraCapturer(cameraName, enumerator, context, format,
                SurfaceTextureHelper.create("rescuesdk-camera"), eventDispatcher);

        ViewScaler scaler = ViewScaler.of(view);
        scaler.setScaleType(CameraStreamView.ScaleType.CENTER_CROP);
        scaler.setSize(format.width, format.height);
    }

    public void stopRendering() {
        if (capturer != null) {
            capturer.dispose();
            capturer = null;
        }
    }
}
