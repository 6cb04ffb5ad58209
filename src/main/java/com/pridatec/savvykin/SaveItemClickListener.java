package com.pridatec.savvykin;

import android.view.View;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Passes the four item inputs captured at construction, and the clicked view, to
 * MainActivity.onSaveItemClick.
 */
public final class SaveItemClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final EditText nameInput;
  private final EditText priceInput;
  private final EditText storeInput;
  private final EditText quoteInput;
  SaveItemClickListener(MainActivity activity, EditText nameInput, EditText priceInput, EditText storeInput, EditText quoteInput) { this.activity = activity; this.nameInput = nameInput; this.priceInput = priceInput; this.storeInput = storeInput; this.quoteInput = quoteInput; }
  @Override public final void onClick(View view) {
    // onClick cannot declare the checked JSONException, so it is rethrown wrapped in
    // RuntimeException.
    try { MainActivity.onSaveItemClick(activity, nameInput, priceInput, storeInput, quoteInput, view); } catch (JSONException error) { throw new RuntimeException(error); }
  }
}
