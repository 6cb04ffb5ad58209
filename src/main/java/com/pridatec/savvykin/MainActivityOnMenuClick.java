package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity so the static menu handler acts on this instance.
 */
final class MainActivityOnMenuClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnMenuClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onMenuClick(activity, view);
    }
}
