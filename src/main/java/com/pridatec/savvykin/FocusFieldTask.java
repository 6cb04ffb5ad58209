/*
 * Runnable that passes the EditText captured at construction to MainActivity.focusField when run,
 * so the caller controls when focusing happens.
 */
package com.pridatec.savvykin;

import android.widget.EditText;

final class FocusFieldTask implements Runnable {
    private final MainActivity mainActivity;
    private final EditText editText;

    FocusFieldTask(MainActivity mainActivity, EditText editText) {
        this.mainActivity = mainActivity;
        this.editText = editText;
    }

    @Override
    public void run() {
        MainActivity.focusField(mainActivity, editText);
    }
}
