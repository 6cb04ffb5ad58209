package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
  private final MainActivity activity;
  private final EditText searchField;
  SearchEditorActionListener(MainActivity activity, EditText searchField) { this.activity = activity; this.searchField = searchField; }
  /**
   * The returned boolean tells TextView whether the action was consumed, and it comes straight
   * from onSearchEditorAction.
   */
  @Override public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    return MainActivity.onSearchEditorAction(activity, searchField, view, actionId, event);
  }
}
