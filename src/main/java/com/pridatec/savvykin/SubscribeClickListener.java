/*
 * Sends each click, with the clicked view, to MainActivity.onSubscribeClick for the activity
 * captured at construction.
 */
package com.pridatec.savvykin;

import android.view.View;

final class SubscribeClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    SubscribeClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onSubscribeClick(mainActivity, view);
    }
}
