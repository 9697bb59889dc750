// Stand-in for the WebRTC library's VideoCapturer (org.webrtc_lmi): only its observer interface.
package org.webrtc_lmi;

public interface VideoCapturer {

    interface CapturerObserver {
        void onCapturerStarted(boolean success);

        void onCapturerStopped();

        void onFrameCaptured(VideoFrame frame);
    }
}
