/*
 * Click handler that forwards each click, with the activity bound at construction, to
 * MainActivity.onCheckoutNoticeClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnCheckoutNoticeClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnCheckoutNoticeClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onCheckoutNoticeClick(activity, view);
    }
}
