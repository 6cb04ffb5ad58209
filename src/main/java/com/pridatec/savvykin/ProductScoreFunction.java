package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

/**
 * Returns a primitive double, so scoring avoids boxing. Each input must be a Models.Product. A
 * function made by forProductScore94 scores through MainActivity.productScore94, any other through
 * MainActivity.productScore.
 */
final class ProductScoreFunction implements ToDoubleFunction {
    private final MainActivity mainActivity;
    private final boolean productScore94;

    public ProductScoreFunction(MainActivity mainActivity) {
        this(mainActivity, false);
    }

    private ProductScoreFunction(MainActivity mainActivity, boolean productScore94) {
        this.mainActivity = mainActivity;
        this.productScore94 = productScore94;
    }

    static ProductScoreFunction forProductScore94(MainActivity mainActivity) {
        return new ProductScoreFunction(mainActivity, true);
    }

    @Override
    public double applyAsDouble(Object product) {
        if (productScore94) return MainActivity.productScore94(mainActivity, (Models.Product) product);
        return MainActivity.productScore(mainActivity, (Models.Product) product);
    }
}
