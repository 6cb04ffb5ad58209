package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity so the static primary-click handler acts on this instance.
 */
final class MainActivityOnPrimaryClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnPrimaryClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onPrimaryClick(activity, view);
    }
}
