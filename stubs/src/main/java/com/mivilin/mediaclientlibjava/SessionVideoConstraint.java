// Stand-in for the media client library's SessionVideoConstraint (com.mivilin.mediaclientlibjava):
// it keeps its values.
package com.mivilin.mediaclientlibjava;

public class SessionVideoConstraint {
    public final int width;
    public final int height;
    public final int fps;

    public SessionVideoConstraint(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
