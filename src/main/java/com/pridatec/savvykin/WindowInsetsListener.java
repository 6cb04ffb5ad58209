package com.pridatec.savvykin;

import android.view.View;
import android.view.WindowInsets;

final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    private final MainActivity mainActivity;
    private final View view;

    WindowInsetsListener(MainActivity mainActivity, View view) {
        this.mainActivity = mainActivity;
        this.view = view;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View host, WindowInsets windowInsets) {
        return MainActivity.handleWindowInsets(mainActivity, view, host, windowInsets);
    }
}
