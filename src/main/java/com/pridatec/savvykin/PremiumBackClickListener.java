/*
 * Forwards clicks, with the activity given at construction, to MainActivity.onPremiumBackClick. A
 * JSONException from the handler is rethrown as RuntimeException, since onClick declares no
 * checked exceptions.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class PremiumBackClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    PremiumBackClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.onPremiumBackClick(mainActivity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
