package com.pridatec.savvykin;

import android.view.View;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Passes the four profile inputs captured at construction, and the clicked view, to
 * MainActivity.onSaveItemClick.
 */
public final class SaveItemClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final EditText firstNameInput;
  private final EditText lastNameInput;
  private final EditText emailInput;
  private final EditText phoneInput;
  SaveItemClickListener(MainActivity activity, EditText firstNameInput, EditText lastNameInput, EditText emailInput, EditText phoneInput) { this.activity = activity; this.firstNameInput = firstNameInput; this.lastNameInput = lastNameInput; this.emailInput = emailInput; this.phoneInput = phoneInput; }
  @Override public final void onClick(View view) {
    // onClick cannot declare the checked JSONException, so it is rethrown wrapped in
    // RuntimeException.
    try { MainActivity.onSaveItemClick(activity, firstNameInput, lastNameInput, emailInput, phoneInput, view); } catch (JSONException error) { throw new RuntimeException(error); }
  }
}
