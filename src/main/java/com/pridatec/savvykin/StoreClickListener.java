package com.pridatec.savvykin;

import android.view.View;

/**
 * Forwards clicks to MainActivity.onStoreSelected with the store bound at construction.
 */
public final class StoreClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final NearbyStoreClient.StoreResult store;
  StoreClickListener(MainActivity activity, NearbyStoreClient.StoreResult store) { this.activity = activity; this.store = store; }
  @Override public final void onClick(View view) {
    MainActivity.onStoreSelected(activity, store, view);
  }
}
