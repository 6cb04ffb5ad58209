/*
 * Click handler that forwards each click, with the activity bound at construction, to
 * MainActivity.onResetLocalSetupClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnResetLocalSetupClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnResetLocalSetupClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onResetLocalSetupClick(activity, view);
    }
}
