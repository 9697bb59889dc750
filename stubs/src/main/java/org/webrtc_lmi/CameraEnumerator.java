// Stand-in for the WebRTC library's camera enumerator (org.webrtc_lmi): the device has one camera,
// named "0", with four capture formats.
package org.webrtc_lmi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.webrtc_lmi.CameraEnumerationAndroid.CaptureFormat;

public class CameraEnumerator {
    private static final String CAMERA = "0";
    private static final List<CaptureFormat> FORMATS = Arrays.asList(
            new CaptureFormat(320, 240, 15, 30),
            new CaptureFormat(640, 480, 15, 30),
            new CaptureFormat(1280, 720, 15, 30),
            new CaptureFormat(1920, 1080, 15, 30));

    public String[] getDeviceNames() {
        return new String[] {CAMERA};
    }

    /**
     * The formats of the named camera; none for an unknown name.
     */
    public List<CaptureFormat> getSupportedFormats(String deviceName) {
        return CAMERA.equals(deviceName) ? FORMATS : Collections.<CaptureFormat>emptyList();
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(deviceName, eventsHandler);
    }
}
