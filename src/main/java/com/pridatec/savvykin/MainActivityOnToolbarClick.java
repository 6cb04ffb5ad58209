package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity so the static toolbar handler acts on this instance.
 */
final class MainActivityOnToolbarClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnToolbarClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onToolbarClick(activity, view);
    }
}
