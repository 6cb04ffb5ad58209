package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity so the static dismiss handler acts on this instance.
 */
final class MainActivityOnDismissClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnDismissClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onDismissClick(activity, view);
    }
}
