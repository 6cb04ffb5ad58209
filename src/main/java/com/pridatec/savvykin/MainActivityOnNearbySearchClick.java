/*
 * Click handler that forwards each click, with the activity bound at construction, to
 * MainActivity.onNearbySearchClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnNearbySearchClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnNearbySearchClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onNearbySearchClick(activity, view);
    }
}
