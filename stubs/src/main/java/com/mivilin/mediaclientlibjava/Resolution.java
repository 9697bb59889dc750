// Stand-in for the media client library's Resolution (com.mivilin.mediaclientlibjava).
package com.mivilin.mediaclientlibjava;

public interface Resolution {
    int getWidth();

    int getHeight();
}
