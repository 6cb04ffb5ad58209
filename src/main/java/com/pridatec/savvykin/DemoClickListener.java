/*
 * Sends clicks, with the activity fixed at construction, to MainActivity.onDemoClick. Any
 * JSONException is rethrown wrapped in RuntimeException, since onClick cannot declare checked
 * exceptions.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class DemoClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    DemoClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.onDemoClick(mainActivity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
