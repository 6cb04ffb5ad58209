/*
 * Hands each click, with the activity bound at construction, to
 * MainActivity.onChooseRetailersClick. A JSONException is rethrown inside RuntimeException,
 * because onClick cannot declare checked exceptions.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class ChooseRetailersClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    ChooseRetailersClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.onChooseRetailersClick(mainActivity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
