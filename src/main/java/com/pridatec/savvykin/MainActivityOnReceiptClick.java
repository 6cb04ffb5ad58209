/*
 * Click listener bound to one receipt; each click passes that receipt, the activity and the
 * clicked view to MainActivity.onReceiptClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnReceiptClick implements View.OnClickListener {
    private final MainActivity activity;

    private final Models.Receipt receipt;

    MainActivityOnReceiptClick(MainActivity activity, Models.Receipt receipt) {
        this.activity = activity;
        this.receipt = receipt;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onReceiptClick(activity, receipt, view);
    }
}
