package com.pridatec.savvykin;

import android.view.View;

/**
 * Holds no per-view state beyond the activity, so one instance can serve several views.
 */
final class ActionClickListener39 implements View.OnClickListener {
    private final MainActivity mainActivity;

    ActionClickListener39(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleAction39(mainActivity, view);
    }
}
