// Stand-in for the media client library's SessionFeatures (com.mivilin.mediaclientlibjava): it keeps
// the values whose meaning the caller shows; the other flags are the library's own.
package com.mivilin.mediaclientlibjava;

public class SessionFeatures {
    public final SentVideoStreams sentVideoStreams;
    public final SessionVideoConstraint videoConstraint;
    public final boolean hardwareEncoding;

    public SessionFeatures(boolean flag1, SentVideoStreams sentVideoStreams, SessionVideoConstraint videoConstraint,
                           boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean hardwareEncoding) {
        this.sentVideoStreams = sentVideoStreams;
        this.videoConstraint = videoConstraint;
        this.hardwareEncoding = hardwareEncoding;
    }

    public enum SentVideoStreams {
        HIGH_QUALITY
    }
}
