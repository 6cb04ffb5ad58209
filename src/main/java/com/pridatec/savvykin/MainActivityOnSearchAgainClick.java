package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity so the static search-again handler acts on this instance.
 */
final class MainActivityOnSearchAgainClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnSearchAgainClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onSearchAgainClick(activity, view);
    }
}
