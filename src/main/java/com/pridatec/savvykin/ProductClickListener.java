package com.pridatec.savvykin;

import android.view.View;

/**
 * Holds the product given at construction. Each click forwards it along with the clicked view, to
 * MainActivity.onProductClick, or to MainActivity.handleProductClick for a listener made by
 * forHandleProductClick.
 */
final class ProductClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Models.Product product;
    private final boolean handleProductClick;

    public ProductClickListener(MainActivity mainActivity, Models.Product product) {
        this(mainActivity, product, false);
    }

    private ProductClickListener(MainActivity mainActivity, Models.Product product, boolean handleProductClick) {
        this.mainActivity = mainActivity;
        this.product = product;
        this.handleProductClick = handleProductClick;
    }

    static ProductClickListener forHandleProductClick(MainActivity mainActivity, Models.Product product) {
        return new ProductClickListener(mainActivity, product, true);
    }

    @Override
    public void onClick(View view) {
        if (handleProductClick) MainActivity.handleProductClick(mainActivity, product, view);
        else MainActivity.onProductClick(mainActivity, product, view);
    }
}
