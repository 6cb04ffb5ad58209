/*
 * Forwards each click to MainActivity.handleStoreResultClick with the
 * NearbyStoreClient.StoreResult fixed at construction and the clicked view, so each instance is
 * bound to one store result.
 */
package com.pridatec.savvykin;

import android.view.View;

final class StoreResultClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final NearbyStoreClient.StoreResult storeResult;

    StoreResultClickListener(MainActivity mainActivity, NearbyStoreClient.StoreResult storeResult) {
        this.mainActivity = mainActivity;
        this.storeResult = storeResult;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleStoreResultClick(mainActivity, storeResult, view);
    }
}
