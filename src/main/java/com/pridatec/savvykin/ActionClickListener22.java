package com.pridatec.savvykin;

import android.view.View;

/**
 * Holds the activity, keeping it reachable while this listener stays attached to a view.
 */
final class ActionClickListener22 implements View.OnClickListener {
    private final MainActivity mainActivity;

    ActionClickListener22(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleAction22(mainActivity, view);
    }
}
