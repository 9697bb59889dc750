/*
 * Computes the default display's aspect ratio as long side over short side, so the result is at
 * least 1 whatever the orientation. For example, a 1080x1920 portrait screen gives 1920/1080,
 * about 1.78.
 */
package com.mivilin.rescuesdk.internal;

import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.google.inject.Inject;

public class WindowAspectRatioProvider implements AspectRatioProvider {

    private final WindowManager windowManager;

    @Inject
    public WindowAspectRatioProvider(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    @Override
    public float getAspectRatio() {
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        float width = Math.max(point.x, point.y);
        float height = Math.min(point.x, point.y);

        return width / height;
    }
}
