/*
 * Click handler that forwards each click, with the activity bound at construction, to
 * MainActivity.onRetryStartupClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnRetryStartupClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnRetryStartupClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onRetryStartupClick(activity, view);
    }
}
