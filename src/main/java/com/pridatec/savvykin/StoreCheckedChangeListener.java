/*
 * Checked-change listener bound to one nearby store result; each toggle calls
 * MainActivity.onStoreChecked with that store, the button and its new checked state.
 */
package com.pridatec.savvykin;

import android.widget.CompoundButton;

public final class StoreCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  private final MainActivity activity;
  private final NearbyStoreClient.StoreResult store;
  StoreCheckedChangeListener(MainActivity activity, NearbyStoreClient.StoreResult store) { this.activity = activity; this.store = store; }
  @Override public final void onCheckedChanged(CompoundButton button, boolean checked) {
    MainActivity.onStoreChecked(activity, store, button, checked);
  }
}
