/*
 * Common root for the app's activities. On create, it gives each activity its own LoadingDialog in
 * the progress field and colours the status bar. It also offers helpers that look up drawables and
 * colours from the activity's resources without a theme.
 */
package net.drarimex.northrop.activities.baseactivities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import net.drarimex.northrop.R;
import net.drarimex.northrop.ui.LoadingDialog;
import net.drarimex.northrop.utils.Utils;

public class RootActivity extends AppCompatActivity {

    protected LoadingDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call super.onCreate first, so progress already exists when the rest of their
        // onCreate runs.
        progress = new LoadingDialog(this);
        setSystemBarColor();
    }

    protected void setSystemBarColor() {
        Utils.setSystemBarMode(this, true);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    protected Drawable getResDrawable(int res) {
        // With a null theme, theme attributes referenced by the resource are not resolved.
        return ResourcesCompat.getDrawable(getResources(), res, null);
    }

    protected int getResColor(int res) {
        return ResourcesCompat.getColor(getResources(), res, null);
    }

}
