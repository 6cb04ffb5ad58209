/*
 * Binds one promo code field and its button to an editor action listener. Each action goes, with
 * the TextView, action id and event, to MainActivity.onPromoCodeEditorAction.
 */
package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class PromoCodeEditorActionListener implements TextView.OnEditorActionListener {
    private final MainActivity mainActivity;
    private final EditText editText;
    private final Button button;

    PromoCodeEditorActionListener(MainActivity mainActivity, EditText editText, Button button) {
        this.mainActivity = mainActivity;
        this.editText = editText;
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The returned boolean tells the TextView whether the action was consumed. For IME actions
        // not raised by the enter key, event is null.
        return MainActivity.onPromoCodeEditorAction(mainActivity, editText, button, textView, actionId, event);
    }
}
