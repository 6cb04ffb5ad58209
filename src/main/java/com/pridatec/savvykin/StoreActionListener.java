package com.pridatec.savvykin;

import android.view.View;

/**
 * Passes both the item text and the store result it was built with. Both are fixed at construction.
 */
final class StoreActionListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final String item;
    private final NearbyStoreClient.StoreResult storeResult;

    StoreActionListener(MainActivity mainActivity, String item, NearbyStoreClient.StoreResult storeResult) {
        this.mainActivity = mainActivity;
        this.item = item;
        this.storeResult = storeResult;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleStoreAction(mainActivity, item, storeResult, view);
    }
}
