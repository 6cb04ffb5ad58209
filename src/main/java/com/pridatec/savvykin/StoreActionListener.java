package com.pridatec.savvykin;

import android.view.View;

/**
 * Passes both the store id and the store result it was built with. Both are fixed at construction.
 */
final class StoreActionListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final String storeId;
    private final NearbyStoreClient.StoreResult storeResult;

    StoreActionListener(MainActivity mainActivity, String storeId, NearbyStoreClient.StoreResult storeResult) {
        this.mainActivity = mainActivity;
        this.storeId = storeId;
        this.storeResult = storeResult;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleStoreAction(mainActivity, storeId, storeResult, view);
    }
}
