/*
 * Click handler tied to one budget input, its submit button and a status view; each click passes
 * these, with the clicked view, to MainActivity.onSetBudgetClick.
 */
package com.pridatec.savvykin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class MainActivityOnSetBudgetClick implements View.OnClickListener {
    private final MainActivity activity;

    private final EditText input;

    private final Button submit;

    private final TextView status;

    MainActivityOnSetBudgetClick(MainActivity activity, EditText input, Button submit, TextView status) {
        this.activity = activity;
        this.input = input;
        this.submit = submit;
        this.status = status;
    }

    @Override
    public void onClick(View view) {
        // The widget references are fixed at construction, so every click acts on these same three
        // views.
        MainActivity.onSetBudgetClick(activity, input, submit, status, view);
    }
}
