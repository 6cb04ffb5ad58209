/*
 * Editor-action listener that pairs one budget input and its submit button with the activity, and
 * hands them with every editor callback to MainActivity.onBudgetEditorAction.
 */
package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class MainActivityOnBudgetEditorAction implements TextView.OnEditorActionListener {
    private final MainActivity activity;

    private final EditText input;

    private final Button submit;

    MainActivityOnBudgetEditorAction(MainActivity activity, EditText input, Button submit) {
        this.activity = activity;
        this.input = input;
        this.submit = submit;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The boolean comes straight from onBudgetEditorAction; under the
        // TextView.OnEditorActionListener contract, true marks the action as handled.
        return MainActivity.onBudgetEditorAction(activity, input, submit, textView, actionId, event);
    }
}
