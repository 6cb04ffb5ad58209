package com.pridatec.savvykin;

import android.view.View;

/**
 * One handler serves several controls. The suggestion fixed at construction is passed with each
 * click.
 */
final class MainActivityOnAddressSuggestionClick implements View.OnClickListener {
    private final MainActivity activity;

    private final String suggestion;

    MainActivityOnAddressSuggestionClick(MainActivity activity, String suggestion) {
        this.activity = activity;
        this.suggestion = suggestion;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onAddressSuggestionClick(activity, suggestion, view);
    }
}
