/*
 * Passes each click, with the stored activity, to MainActivity.onManageSubscriptionClick. onClick
 * cannot declare the checked JSONException, so any JSONException leaves wrapped in
 * RuntimeException.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class ManageSubscriptionClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    ManageSubscriptionClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.onManageSubscriptionClick(mainActivity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
