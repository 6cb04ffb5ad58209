/*
 * Keeps the search EditText itself rather than its text, so MainActivity.onSearchClick receives
 * the field and can read it when the click happens.
 */
package com.pridatec.savvykin;

import android.view.View;
import android.widget.EditText;

final class MainActivityOnSearchClick implements View.OnClickListener {
    private final MainActivity activity;

    private final EditText input;

    MainActivityOnSearchClick(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onSearchClick(activity, input, view);
    }
}
