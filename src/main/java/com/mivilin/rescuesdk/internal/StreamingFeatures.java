/*
 * Builds a session feature set requesting a high-quality video stream and a frame-rate cap, which
 * is 18 unless changed through setFpsLimit. Hardware encoding is reported only when the os.arch
 * property contains "arm". Each call to getFeatures rebuilds the object and logs both settings.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.mediaclientlibjava.SessionFeatures;
import com.mivilin.mediaclientlibjava.SessionVideoConstraint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingFeatures implements FeaturesProvider {

    private Logger logger = LoggerFactory.getLogger("StreamingFeatures");
    private int fpsLimit = 18;

    /**
     * Returns this so the call can be chained straight into getFeatures.
     */
    public FeaturesProvider setFpsLimit(int fpsLimit) {
        this.fpsLimit = fpsLimit;
        return this;
    }

    @Override
    public SessionFeatures getFeatures() {
        String arch = System.getProperty("os.arch");
        boolean hardEncodingSupported = arch.contains("arm");
        SessionFeatures.SentVideoStreams videoStreams = SessionFeatures.SentVideoStreams.HIGH_QUALITY;
        logger.info("Hardware video encoding: " + hardEncodingSupported);
        logger.info("FPS limit: " + fpsLimit);
        // Width and height are passed as 0, and only fpsLimit is a real value in the constraint.
        SessionVideoConstraint constraint = new SessionVideoConstraint(0, 0, fpsLimit);
        return new SessionFeatures(true, videoStreams, constraint, true, false, false, false, hardEncodingSupported);
    }
}
