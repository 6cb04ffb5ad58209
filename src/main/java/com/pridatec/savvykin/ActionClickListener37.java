package com.pridatec.savvykin;

import android.view.View;

final class ActionClickListener37 implements View.OnClickListener {
    private final MainActivity mainActivity;

    ActionClickListener37(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        // Delegates directly, so any unchecked exception from the handler propagates unwrapped.
        MainActivity.handleAction37(mainActivity, view);
    }
}
