/*
 * Sends each click, with the clicked view, to MainActivity.onAnnualPlanClick for the activity
 * captured at construction.
 */
package com.pridatec.savvykin;

import android.view.View;

final class AnnualPlanClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    AnnualPlanClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onAnnualPlanClick(mainActivity, view);
    }
}
