package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.TextView;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    private final MainActivity mainActivity;

    SearchEditorActionListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The returned boolean is the handled flag. True tells the TextView that the editor action
        // was consumed.
        return MainActivity.handleEditorAction28(mainActivity, textView, actionId, event);
    }
}
