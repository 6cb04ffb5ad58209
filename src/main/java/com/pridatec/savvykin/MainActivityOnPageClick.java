/*
 * Click listener fixed to one page number at construction; each click forwards that page, the
 * activity and the view to MainActivity.onPageClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnPageClick implements View.OnClickListener {
    private final MainActivity activity;

    private final int page;

    MainActivityOnPageClick(MainActivity activity, int page) {
        this.activity = activity;
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onPageClick(activity, page, view);
    }
}
