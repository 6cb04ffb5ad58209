/*
 * Click listener bound to one cart line that forwards to MainActivity.onDecrementLine; any
 * JSONException is wrapped in RuntimeException since onClick cannot throw checked exceptions.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

public final class DecrementLineClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final Models.CartLine line;
  DecrementLineClickListener(MainActivity activity, Models.CartLine line) { this.activity = activity; this.line = line; }
  @Override public final void onClick(View view) {
    try { MainActivity.onDecrementLine(activity, line, view); } catch (JSONException error) { throw new RuntimeException(error); }
  }
}
