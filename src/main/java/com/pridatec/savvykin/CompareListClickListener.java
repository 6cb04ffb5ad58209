/*
 * Click handler that calls MainActivity.onCompareListClick with the bound activity and view,
 * rethrowing any JSONException unchecked because onClick cannot declare it.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

public final class CompareListClickListener implements View.OnClickListener {
  private final MainActivity activity;
  CompareListClickListener(MainActivity activity) { this.activity = activity; }
  @Override public final void onClick(View view) {
    try { MainActivity.onCompareListClick(activity, view); } catch (JSONException error) { throw new RuntimeException(error); }
  }
}
