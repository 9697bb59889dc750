/*
 * Computes view scale factors that fit a source frame into a view. CENTER_CROP fills the view and
 * CENTER_INSIDE keeps the whole frame visible. Any other scale type gets 1 on both axes. For a
 * given aspect ratio, at most one axis differs from 1.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.rescuesdk.api.ext.CameraStreamView;

class ScaleFactors {
    private final double viewWidth;
    private final double viewHeight;
    private final double sourceWidth;
    private final double sourceHeight;
    private final CameraStreamView.ScaleType scaleType;

    ScaleFactors(double viewWidth, double viewHeight, double sourceWidth, double sourceHeight, CameraStreamView.ScaleType scaleType) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.scaleType = scaleType;
    }

    float getScaleY() {
        double scaleY = 1.0;
        // A non-positive view height or source size yields 1, so no division by zero occurs here.
        if (viewHeight > 0 && sourceWidth > 0 && sourceHeight > 0) {
            if ((scaleType == CameraStreamView.ScaleType.CENTER_CROP) && (viewWidth / viewHeight > sourceWidth / sourceHeight)) {
                // Example: view 200x100 (ratio 2), source 100x100 (ratio 1): crop gives
                // (200*100)/(100*100) = 2, and scaleX stays 1.
                scaleY = (viewWidth * sourceHeight) / (sourceWidth * viewHeight);
            } else if (scaleType == CameraStreamView.ScaleType.CENTER_INSIDE) {
                if (viewWidth / viewHeight <= sourceWidth / sourceHeight) {
                    scaleY = (viewWidth * sourceHeight) / (sourceWidth * viewHeight);
                }
            }
        }
        return (float) scaleY;
    }

    float getScaleX() {
        double scaleX = 1.0;
        if (viewHeight > 0 && sourceWidth > 0 && sourceHeight > 0) {
            if ((scaleType == CameraStreamView.ScaleType.CENTER_CROP) && (viewWidth / viewHeight <= sourceWidth / sourceHeight)) {
                scaleX = (sourceWidth * viewHeight) / (viewWidth * sourceHeight);
            } else if (scaleType == CameraStreamView.ScaleType.CENTER_INSIDE) {
                if (viewWidth / viewHeight > sourceWidth / sourceHeight) {
                    // Example: the same 200x100 view and 100x100 source with inside: 2 > 1, so
                    // scaleX = (100*100)/(200*100) = 0.5, and scaleY stays 1.
                    scaleX = (sourceWidth * viewHeight) / (viewWidth * sourceHeight);
                }
            }
        }
        return (float) scaleX;
    }
}
