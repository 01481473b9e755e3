/*
 * Static screen for the statistics tutorial layout; it sets up the base connection snackbar and
 * closes on back.
 */
package com.pelranix.pelranix.activities;

import android.os.Bundle;
import android.view.View;

import com.pelranix.pelranix.R;

/**
 * Explains the calculator's statistics functions. Opened from the calculator page.
 */
public class StatsTutorialActivity extends PelraNixBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_tutorial);

        // Called after setContentView because it looks up the content view to attach the
        // snackbars.
        initializeConnectionSnackbar();
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        finish();
    }
}
