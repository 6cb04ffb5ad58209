package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

/**
 * Returns a primitive double, so scoring avoids boxing. Each input must be a Models.Product.
 */
final class ProductScoreFunction implements ToDoubleFunction {
    private final MainActivity mainActivity;

    ProductScoreFunction(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public double applyAsDouble(Object product) {
        return MainActivity.productScore94(mainActivity, (Models.Product) product);
    }
}
