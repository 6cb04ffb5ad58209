/*
 * Binds one catalog item to a click listener so that each click calls
 * MainActivity.onCatalogItemClick with that item, the activity and the view.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnCatalogItemClick implements View.OnClickListener {
    private final MainActivity activity;

    private final CatalogClient.CatalogItem item;

    MainActivityOnCatalogItemClick(MainActivity activity, CatalogClient.CatalogItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onCatalogItemClick(activity, item, view);
    }
}
