package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity so the static cancel handler acts on this instance.
 */
final class MainActivityOnCancelClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnCancelClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onCancelClick(activity, view);
    }
}
