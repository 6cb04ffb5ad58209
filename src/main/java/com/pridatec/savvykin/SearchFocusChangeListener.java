/*
 * Focus listener that forwards each focus change to MainActivity.onSearchFocusChanged, passing
 * both the search field bound at construction and the view whose focus changed.
 */
package com.pridatec.savvykin;

import android.view.View;
import android.widget.EditText;

public final class SearchFocusChangeListener implements View.OnFocusChangeListener {
  private final MainActivity activity;
  private final EditText searchField;
  SearchFocusChangeListener(MainActivity activity, EditText searchField) { this.activity = activity; this.searchField = searchField; }
  @Override public final void onFocusChange(View view, boolean hasFocus) {
    MainActivity.onSearchFocusChanged(activity, searchField, view, hasFocus);
  }
}
