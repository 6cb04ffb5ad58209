/*
 * Editor-action listener that holds only the submit button, not the activity, and leaves the
 * decision to MainActivity.onShopEditorAction.
 */
package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

final class MainActivityOnShopEditorAction implements TextView.OnEditorActionListener {
    private final Button submit;

    MainActivityOnShopEditorAction(Button submit) {
        this.submit = submit;
    }

    /**
     * A true result tells the TextView that the editor action was consumed.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return MainActivity.onShopEditorAction(submit, textView, actionId, event);
    }
}
