/*
 * Sends each click, with the clicked view, to MainActivity.onFreeTrialClick for the activity
 * captured at construction.
 */
package com.pridatec.savvykin;

import android.view.View;

final class FreeTrialClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    FreeTrialClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onFreeTrialClick(mainActivity, view);
    }
}
