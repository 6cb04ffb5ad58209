/*
 * Handles saving a profile from four text inputs; the handler keeps the EditText references rather
 * than their text, so onSaveProfileClick gets the fields as they stand when the click happens.
 */
package com.pridatec.savvykin;

import android.view.View;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Passes the four profile inputs captured at construction, and the clicked view, to
 * MainActivity.onSaveProfileClick.
 */
public final class SaveProfileClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final EditText firstNameInput;
  private final EditText lastNameInput;
  private final EditText emailInput;
  private final EditText phoneInput;
  /**
   * The constructor is package-private, so only code in this package can build the handler.
   */
  SaveProfileClickListener(MainActivity activity, EditText firstNameInput, EditText lastNameInput, EditText emailInput, EditText phoneInput) { this.activity = activity; this.firstNameInput = firstNameInput; this.lastNameInput = lastNameInput; this.emailInput = emailInput; this.phoneInput = phoneInput; }
  @Override public final void onClick(View view) {
    // View.OnClickListener.onClick declares no checked exceptions, so a JSONException is rethrown
    // as a RuntimeException and not swallowed.
    try { MainActivity.onSaveProfileClick(activity, firstNameInput, lastNameInput, emailInput, phoneInput, view); } catch (JSONException error) { throw new RuntimeException(error); }
  }
}
