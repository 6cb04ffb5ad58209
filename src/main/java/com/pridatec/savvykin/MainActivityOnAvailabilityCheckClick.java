/*
 * Click listener that captures one activity and one availability check at construction, then hands
 * both plus the clicked view to MainActivity.onAvailabilityCheckClick on each click.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnAvailabilityCheckClick implements View.OnClickListener {
    private final MainActivity activity;

    private final RetailAvailabilityParser.Check check;

    MainActivityOnAvailabilityCheckClick(MainActivity activity, RetailAvailabilityParser.Check check) {
        this.activity = activity;
        this.check = check;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onAvailabilityCheckClick(activity, check, view);
    }
}
