package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class EditorActionListener42 implements TextView.OnEditorActionListener {
    private final MainActivity mainActivity;
    private final EditText editText;
    private final Button button;

    EditorActionListener42(MainActivity mainActivity, EditText editText, Button button) {
        this.mainActivity = mainActivity;
        this.editText = editText;
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return MainActivity.handleEditorAction42(mainActivity, editText, button, textView, actionId, event);
    }
}
