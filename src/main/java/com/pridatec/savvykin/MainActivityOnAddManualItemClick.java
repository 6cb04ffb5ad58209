/*
 * Click handler that forwards each click, with the activity bound at construction, to
 * MainActivity.onAddManualItemClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnAddManualItemClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnAddManualItemClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onAddManualItemClick(activity, view);
    }
}
