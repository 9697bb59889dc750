package com.mivilin.rescuesdk.api.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The area of the screen that shows the shared camera; CameraStreamingExtension sizes it to the
 * capture format.
 */
public class CameraStreamView extends View {

    public CameraStreamView(Context context) {
        super(context);
    }

    public CameraStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * How the camera image fills the view: stretched, cropped to fill it, or fitted inside it.
     */
    public enum ScaleType {
        FIT_XY,
        CENTER_CROP,
        CENTER_INSIDE
    }
}
