/*
 * Applies window insets through MainActivity: the one-argument constructor routes to
 * applyWindowInsets, the two-argument one to handleWindowInsets with the captured view.
 */
package com.pridatec.savvykin;

import android.view.View;
import android.view.WindowInsets;

final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    private final MainActivity mainActivity;
    private final View view;
    /**
     * Kept apart from view, so a two-argument instance given a null view still goes to
     * handleWindowInsets.
     */
    private final boolean withCapturedView;

    WindowInsetsListener(MainActivity mainActivity, View view) {
        this.mainActivity = mainActivity;
        this.view = view;
        this.withCapturedView = true;
    }

    public WindowInsetsListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.view = null;
        this.withCapturedView = false;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View host, WindowInsets windowInsets) {
        if (!withCapturedView) return MainActivity.applyWindowInsets(mainActivity, host, windowInsets);
        return MainActivity.handleWindowInsets(mainActivity, view, host, windowInsets);
    }
}
