package com.pridatec.savvykin;

import android.view.View;

/**
 * One handler serves several controls. The name fixed at construction is passed with each click.
 */
final class MainActivityOnNamedClick implements View.OnClickListener {
    private final MainActivity activity;

    private final String name;

    MainActivityOnNamedClick(MainActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onNamedClick(activity, name, view);
    }
}
