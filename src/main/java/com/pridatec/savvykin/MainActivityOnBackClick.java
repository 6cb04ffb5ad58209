/*
 * Forwards back-button clicks, with the stored activity and the clicked view, to
 * MainActivity.onBackClick.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class MainActivityOnBackClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnBackClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // onClick cannot declare the checked JSONException, so it is rethrown unchecked and
        // propagates out of the click dispatch.
        try {
            MainActivity.onBackClick(activity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
