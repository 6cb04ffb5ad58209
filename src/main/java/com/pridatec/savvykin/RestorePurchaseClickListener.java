/*
 * Sends each click, with the clicked view, to MainActivity.onRestorePurchaseClick for the activity
 * captured at construction.
 */
package com.pridatec.savvykin;

import android.view.View;

final class RestorePurchaseClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    RestorePurchaseClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onRestorePurchaseClick(mainActivity, view);
    }
}
