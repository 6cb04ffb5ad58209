/*
 * Click handler that forwards each click, with the activity bound at construction, to
 * MainActivity.onPriceInfoClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnPriceInfoClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnPriceInfoClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onPriceInfoClick(activity, view);
    }
}
