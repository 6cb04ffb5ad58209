package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity so the static confirm handler acts on this instance.
 */
final class MainActivityOnConfirmClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnConfirmClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onConfirmClick(activity, view);
    }
}
