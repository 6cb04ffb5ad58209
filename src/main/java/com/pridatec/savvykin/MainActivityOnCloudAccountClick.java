/*
 * Click handler that forwards each click, with the activity bound at construction, to
 * MainActivity.onCloudAccountClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnCloudAccountClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnCloudAccountClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onCloudAccountClick(activity, view);
    }
}
