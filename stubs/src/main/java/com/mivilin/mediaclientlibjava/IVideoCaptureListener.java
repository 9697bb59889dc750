// Stand-in for the media client library's IVideoCaptureListener (com.mivilin.mediaclientlibjava).
package com.mivilin.mediaclientlibjava;

/**
 * Told which sink takes the captured frames from now on.
 */
public interface IVideoCaptureListener {
    void onVideoFrameSinkChange(IVideoFrameSink frameSink);
}
