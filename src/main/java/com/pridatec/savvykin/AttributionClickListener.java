/*
 * Sends each click, with the clicked view, to MainActivity.onAttributionClick for the activity
 * captured at construction.
 */
package com.pridatec.savvykin;

import android.view.View;

final class AttributionClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    AttributionClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onAttributionClick(mainActivity, view);
    }
}
