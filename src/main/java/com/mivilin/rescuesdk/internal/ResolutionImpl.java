/*
 * Holds a fixed width and height in pixels for the media client library's Resolution interface;
 * the constructor sets both once, with no range check.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.mediaclientlibjava.Resolution;

/**
 * A width and height in pixels.
 */
public class ResolutionImpl implements Resolution {
    private final int width;
    private final int height;

    public ResolutionImpl(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
