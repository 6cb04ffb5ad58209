/*
 * Delivers clicks, with the activity kept from construction, to MainActivity.onQuickStartClick.
 * Any JSONException is wrapped in RuntimeException, because onClick cannot declare checked
 * exceptions.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class QuickStartClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    QuickStartClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.onQuickStartClick(mainActivity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
