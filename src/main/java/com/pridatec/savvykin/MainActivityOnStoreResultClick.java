/*
 * Click listener bound to one nearby-store result; each click passes that store, the activity and
 * the clicked view to MainActivity.onStoreResultClick.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnStoreResultClick implements View.OnClickListener {
    private final MainActivity activity;

    private final NearbyStoreClient.StoreResult store;

    MainActivityOnStoreResultClick(MainActivity activity, NearbyStoreClient.StoreResult store) {
        this.activity = activity;
        this.store = store;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onStoreResultClick(activity, store, view);
    }
}
