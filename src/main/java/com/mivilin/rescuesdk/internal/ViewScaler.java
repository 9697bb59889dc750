/*
 * Keeps an Android view's scale in step with the source frame size and scale type. Each setter
 * stores its value and posts applyScale to the view, so the factors are computed on the UI thread
 * from the view's size at that moment. FIT_XY is the default, and ScaleFactors gives it 1 on both
 * axes.
 */
package com.mivilin.rescuesdk.internal;

import android.view.View;

import com.mivilin.rescuesdk.api.ext.CameraStreamView;

public class ViewScaler {
    private final View view;
    private CameraStreamView.ScaleType scaleType = CameraStreamView.ScaleType.FIT_XY;
    /**
     * Zero until setSize, and ScaleFactors returns 1 while the source size is zero.
     */
    private float sourceWidth;
    private float sourceHeight;

    private ViewScaler(View view) {
        this.view = view;
    }

    public static ViewScaler of(View view) {
        return new ViewScaler(view);
    }

    public void setScaleType(CameraStreamView.ScaleType scaleType) {
        this.scaleType = scaleType;
        scheduleUpdate();
    }

    public void setSize(int width, int height) {
        this.sourceWidth = width;
        this.sourceHeight = height;
        scheduleUpdate();
    }

    public void refresh() {
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        // Every call queues its own run, so several quick changes each apply a scale.
        view.post(this::applyScale);
    }

    private void applyScale() {
        ScaleFactors scale = new ScaleFactors(
                view.getWidth(),
                view.getHeight(),
                sourceWidth,
                sourceHeight,
                scaleType);

        view.setScaleX(scale.getScaleX());
        view.setScaleY(scale.getScaleY());
    }
}
