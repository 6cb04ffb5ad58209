package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    private final MainActivity mainActivity;
    private final EditText searchField;

    SearchEditorActionListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.searchField = null;
    }

    SearchEditorActionListener(MainActivity mainActivity, EditText searchField) {
        this.mainActivity = mainActivity;
        this.searchField = searchField;
    }

    /**
     * The returned boolean is the handled flag. True tells the TextView that the editor action was
     * consumed. With a search field captured it comes straight from onSearchEditorAction.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (searchField != null) return MainActivity.onSearchEditorAction(mainActivity, searchField, textView, actionId, event);
        return MainActivity.handleAddressEditorAction(mainActivity, textView, actionId, event);
    }
}
