package com.pridatec.savvykin;

import android.view.View;

/**
 * Keeps the activity reachable for as long as this listener is referenced.
 */
final class ActionClickListener38 implements View.OnClickListener {
    private final MainActivity mainActivity;

    ActionClickListener38(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleAction38(mainActivity, view);
    }
}
