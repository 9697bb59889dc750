package com.mivilin.rescuesdk.internal;

import com.mivilin.mediaclientlibjava.Resolution;

import java.util.List;

import org.webrtc_lmi.CameraEnumerationAndroid.CaptureFormat;

/**
 * Picks the camera's capture format.
 */
public interface FormatSelector {
    /**
     * Returns a format no larger than resolution, or null when none fits.
     */
    CaptureFormat select(List<? extends CaptureFormat> formats, Resolution resolution);

    CaptureFormat selectDefault(List<? extends CaptureFormat> formats);
}
