package com.pridatec.savvykin;

import android.view.View;

/**
 * Forwards cancel clicks to MainActivity.onCancelClick with the activity bound at construction.
 */
public final class CancelClickListener implements View.OnClickListener {
  private final MainActivity activity;
  CancelClickListener(MainActivity activity) { this.activity = activity; }
  @Override public final void onClick(View view) {
    MainActivity.onCancelClick(activity, view);
  }
}
