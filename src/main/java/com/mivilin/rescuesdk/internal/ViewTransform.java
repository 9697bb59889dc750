package com.mivilin.rescuesdk.internal;

/**
 * How the remote side places the video in its view: scale, rotation and the two origins.
 */
public class ViewTransform {
    public final int resolution;
    public final float scale;
    public final float rotation;
    public final float viewOriginX;
    public final float viewOriginY;
    public final float sourceOriginX;
    public final float sourceOriginY;

    public ViewTransform(int resolution, float scale, float rotation, float viewOriginX, float viewOriginY,
                         float sourceOriginX, float sourceOriginY) {
        this.resolution = resolution;
        this.scale = scale;
        this.rotation = rotation;
        this.viewOriginX = viewOriginX;
        this.viewOriginY = viewOriginY;
        this.sourceOriginX = sourceOriginX;
        this.sourceOriginY = sourceOriginY;
    }
}
