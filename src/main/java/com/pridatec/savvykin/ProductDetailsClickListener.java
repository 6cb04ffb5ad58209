/*
 * Forwards each click to MainActivity.handleProductDetailsClick with the Models.ProductDetails
 * fixed at construction and the clicked view, so each listener instance is bound to one details
 * object.
 */
package com.pridatec.savvykin;

import android.view.View;

final class ProductDetailsClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Models.ProductDetails productDetails;

    ProductDetailsClickListener(MainActivity mainActivity, Models.ProductDetails productDetails) {
        this.mainActivity = mainActivity;
        this.productDetails = productDetails;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleProductDetailsClick(mainActivity, productDetails, view);
    }
}
