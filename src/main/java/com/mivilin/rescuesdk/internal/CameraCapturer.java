/*
 * Bridges a WebRTC camera capturer to a media-library frame sink. The constructor creates the
 * capturer for the named camera and initializes it with this object as its observer. It then
 * starts capture at once in the given format, so a new instance is already running. Each captured
 * frame goes to the sink last set through onVideoFrameSinkChange and is dropped while that sink is
 * null. Capturer start and stop are dispatched as events, and dispose stops capture before it
 * releases the capturer.
 */
package com.mivilin.rescuesdk.internal;

import android.content.Context;

import com.mivilin.mediaclientlibjava.IVideoCaptureListener;
import com.mivilin.mediaclientlibjava.IVideoFrameSink;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc_lmi.CameraEnumerationAndroid.CaptureFormat;
import org.webrtc_lmi.CameraEnumerator;
import org.webrtc_lmi.CameraVideoCapturer;
import org.webrtc_lmi.SurfaceTextureHelper;
import org.webrtc_lmi.VideoCapturer.CapturerObserver;
import org.webrtc_lmi.VideoFrame;

public class CameraCapturer implements IVideoCaptureListener, CapturerObserver {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final EventDispatcher eventDispatcher;
    private final CameraVideoCapturer capturer;
    private CaptureFormat captureFormat;
    /**
     * Volatile so a sink set by onVideoFrameSinkChange becomes visible to onFrameCaptured, which
     * reads it for every frame.
     */
    private volatile IVideoFrameSink frameSink;

    public CameraCapturer(String cameraName, CameraEnumerator cameraEnumerator, Context context, CaptureFormat format,
                          SurfaceTextureHelper helper, EventDispatcher eventDispatcher) {
        this.captureFormat = format;
        this.eventDispatcher = eventDispatcher;
        frameSink = null;

        // The camera events handler only logs, so errors, disconnects and freezes are not passed
        // on as events.
        capturer = cameraEnumerator.createCapturer(cameraName, new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                logger.info("Camera error: " + s);
            }

            @Override
            public void onCameraDisconnected() {
                logger.info("Camera disconnected.");
            }

            @Override
            public void onCameraFreezed(String s) {
                logger.info("Camera freezed: " + s);
            }

            @Override
            public void onCameraOpening(String s) {
                logger.info("Camera opening: " + s);
            }

            @Override
            public void onFirstFrameAvailable() {
                logger.info("FirstFrameAvailable.");
            }

            @Override
            public void onCameraClosed() {
                logger.info("Camera closed.");
            }
        });

        // Initialization has to come before startCapture, and registering this object as observer
        // routes frames and start/stop notices back here.
        capturer.initialize(helper, context, this);
        logger.info("Selected format " + format);
        startCapture();
    }

    public void startCapture() {
        // The frame rate requested is the upper bound of the format's framerate range.
        capturer.startCapture(captureFormat.width, captureFormat.height, captureFormat.framerate.max);
    }

    public void stopCapture() {
        try {
            capturer.stopCapture();
        } catch (InterruptedException e) {
            // Catching InterruptedException cleared the thread's interrupt flag, so it is set
            // again here for callers further up the stack.
            Thread.currentThread().interrupt();
        }
    }

    public void dispose() {
        // Capture is stopped first so the capturer is idle when it is disposed.
        stopCapture();
        capturer.dispose();
    }

    @Override
    public void onVideoFrameSinkChange(IVideoFrameSink frameSink) {
        this.frameSink = frameSink;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        logger.info("onCapturerStarted " + success);
        // The started event is dispatched whatever the value of success is, and success itself
        // only reaches the log.
        eventDispatcher.dispatch(new CapturerStartedEvent());
    }

    @Override
    public void onCapturerStopped() {
        logger.info("onCapturerStopped.");
        eventDispatcher.dispatch(new CapturerStoppedEvent());
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // The volatile field is read once into a local, so a change to null between the check and
        // the call cannot reach sink.OnFrame.
        IVideoFrameSink sink = frameSink;
        if (sink == null)
            return;

        sink.OnFrame(videoFrame);
    }
}
