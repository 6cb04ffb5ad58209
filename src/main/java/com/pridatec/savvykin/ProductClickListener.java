package com.pridatec.savvykin;

import android.view.View;

/**
 * Holds the product given at construction. Each click forwards it along with the clicked view.
 */
final class ProductClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Models.Product product;

    ProductClickListener(MainActivity mainActivity, Models.Product product) {
        this.mainActivity = mainActivity;
        this.product = product;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleProductClick(mainActivity, product, view);
    }
}
