/*
 * Keeps the wanted visibility of the platform spinner in a flag and applies it both when the
 * dialog builds its views and whenever the flag is set.
 */
package it.rentaria.commons.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

/**
 * Progress dialog whose default spinner (android.R.id.progress) stays hidden until
 * setDefaultProgressBarVisible(true), so that it can be styled before it shows.
 */
public class CustomProgressDialog extends ProgressDialog {

    private boolean mDefaultProgressBarVisible = false;

    public CustomProgressDialog(Activity activity, boolean cancelable) {
        super(activity);
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the super call, once the dialog's layout holding android.R.id.progress
        // exists.
        applyDefaultProgressBarVisibility();
    }

    public void setDefaultProgressBarVisible(boolean visible) {
        mDefaultProgressBarVisible = visible;
        applyDefaultProgressBarVisibility();
    }

    private void applyDefaultProgressBarVisibility() {
        View progressBar = findViewById(android.R.id.progress);
        // Null while the layout lacks the view; the flag is then applied later by onCreate.
        if (progressBar != null) {
            // INVISIBLE, not GONE, so the hidden spinner keeps its space.
            progressBar.setVisibility(mDefaultProgressBarVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
