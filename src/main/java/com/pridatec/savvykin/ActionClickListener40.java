package com.pridatec.savvykin;

import android.view.View;

/**
 * Forwards the clicked view so the handler can tell which view fired.
 */
final class ActionClickListener40 implements View.OnClickListener {
    private final MainActivity mainActivity;

    ActionClickListener40(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleAction40(mainActivity, view);
    }
}
