/*
 * Click handler that calls MainActivity.onCompareListClick with the bound activity and clicked
 * view, as CompareListClickListener does.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class MainActivityOnCompareListClick implements View.OnClickListener {
    private final MainActivity activity;

    MainActivityOnCompareListClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.onCompareListClick(activity, view);
        } catch (JSONException error) {
            // onClick cannot throw the checked JSONException, so it is wrapped as unchecked and
            // reaches whoever dispatched the click.
            throw new RuntimeException(error);
        }
    }
}
