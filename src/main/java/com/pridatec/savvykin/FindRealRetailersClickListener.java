/*
 * Routes each click, with the activity captured at construction, to
 * MainActivity.onFindRealRetailersClick. A JSONException is wrapped in RuntimeException, because
 * onClick cannot declare it, and escapes the click dispatch.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class FindRealRetailersClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    FindRealRetailersClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.onFindRealRetailersClick(mainActivity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
