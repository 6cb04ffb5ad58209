/*
 * Click listener that forwards the activity and clicked view to MainActivity.onSaveClick, with no
 * exception wrapping.
 */
package com.pridatec.savvykin;

import android.view.View;

public final class SaveClickListener implements View.OnClickListener {
  private final MainActivity activity;
  SaveClickListener(MainActivity activity) { this.activity = activity; }
  @Override public final void onClick(View view) {
    MainActivity.onSaveClick(activity, view);
  }
}
