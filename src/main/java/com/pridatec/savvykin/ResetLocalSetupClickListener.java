package com.pridatec.savvykin;

import android.view.View;

/**
 * Forwards reset clicks to MainActivity.onResetLocalSetupClick with the activity bound at
 * construction.
 */
public final class ResetLocalSetupClickListener implements View.OnClickListener {
  private final MainActivity activity;
  ResetLocalSetupClickListener(MainActivity activity) { this.activity = activity; }
  @Override public final void onClick(View view) {
    MainActivity.onResetLocalSetupClick(activity, view);
  }
}
