/*
 * Binds one catalog item to a click listener so that each click calls
 * MainActivity.onCatalogItemAction with that item, the activity and the view.
 */
package com.pridatec.savvykin;

import android.view.View;

final class MainActivityOnCatalogItemAction implements View.OnClickListener {
    private final MainActivity activity;

    private final CatalogClient.CatalogItem item;

    MainActivityOnCatalogItemAction(MainActivity activity, CatalogClient.CatalogItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onCatalogItemAction(activity, item, view);
    }
}
