/*
 * Each store's website control needs its own instance, because one StoreResult is fixed per
 * listener. The clicked view is passed along too, and nothing is caught or wrapped.
 */
package com.pridatec.savvykin;

import android.view.View;

/**
 * Forwards clicks to MainActivity.onStoreWebsiteClick with the store bound at construction.
 */
public final class StoreWebsiteClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final NearbyStoreClient.StoreResult store;
  StoreWebsiteClickListener(MainActivity activity, NearbyStoreClient.StoreResult store) { this.activity = activity; this.store = store; }
  @Override public final void onClick(View view) {
    MainActivity.onStoreWebsiteClick(activity, store, view);
  }
}
