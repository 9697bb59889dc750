/*
 * Base for login screens: it takes the resume-time button styling from ActionBarActivity and
 * inflates the shared activity_base layout.
 */
package net.drarimex.northrop.activities.baseactivities;

import android.os.Bundle;

import net.drarimex.northrop.R;

public class BaseLogin extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }
}
