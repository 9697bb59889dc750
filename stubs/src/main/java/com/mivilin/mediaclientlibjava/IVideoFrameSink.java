// Stand-in for the media client library's IVideoFrameSink (com.mivilin.mediaclientlibjava).
package com.mivilin.mediaclientlibjava;

import org.webrtc_lmi.VideoFrame;

/**
 * Takes captured frames.
 */
public interface IVideoFrameSink {
    void OnFrame(VideoFrame frame);
}
