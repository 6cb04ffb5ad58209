/*
 * Forwards each click to MainActivity.handleEditTextClick, passing both the EditText captured at
 * construction and the clicked view as separate arguments.
 */
package com.pridatec.savvykin;

import android.view.View;
import android.widget.EditText;

final class EditTextClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final EditText editText;

    EditTextClickListener(MainActivity mainActivity, EditText editText) {
        this.mainActivity = mainActivity;
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleEditTextClick(mainActivity, editText, view);
    }
}
