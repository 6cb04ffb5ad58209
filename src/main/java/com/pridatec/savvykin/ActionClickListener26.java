package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

final class ActionClickListener26 implements View.OnClickListener {
    private final MainActivity mainActivity;

    ActionClickListener26(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        try {
            MainActivity.handleAction26(mainActivity, view);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
