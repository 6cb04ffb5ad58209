/*
 * Binds one catalog item to a click listener so that each click calls
 * MainActivity.onCatalogItemDetailClick with that item, the activity and the clicked view.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnCatalogItemDetailClick implements View.OnClickListener {
    private final MainActivity activity;

    private final CatalogClient.CatalogItem item;

    MainActivityOnCatalogItemDetailClick(MainActivity activity, CatalogClient.CatalogItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onCatalogItemDetailClick(activity, item, view);
    }
}
