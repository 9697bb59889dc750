// Stand-in for the WebRTC library's camera capturer (org.webrtc_lmi): it delivers no frames, but
// reports capture started on startCapture and stopped on stopCapture, as a camera does.
package org.webrtc_lmi;

import android.content.Context;

public class CameraVideoCapturer {
    private final String deviceName;
    private final CameraEventsHandler eventsHandler;
    private VideoCapturer.CapturerObserver observer;
    private boolean capturing;

    CameraVideoCapturer(String deviceName, CameraEventsHandler eventsHandler) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    /**
     * The helper may be null: this stand-in draws nothing.
     */
    public void initialize(SurfaceTextureHelper helper, Context context, VideoCapturer.CapturerObserver observer) {
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        eventsHandler.onCameraOpening(deviceName);
        capturing = true;
        observer.onCapturerStarted(true);
    }

    /**
     * Reports stopped only when capture was running.
     */
    public void stopCapture() throws InterruptedException {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
            eventsHandler.onCameraClosed();
        }
    }

    public void dispose() {
    }

    public interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraDisconnected();

        void onCameraFreezed(String error);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }
}
