package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

/**
 * Returns a primitive double, so scoring avoids boxing. Each input must be a Models.Product. A
 * function made by forUnitPrice scores through MainActivity.productUnitPriceScore, any other
 * through MainActivity.productScore.
 */
final class ProductScoreFunction implements ToDoubleFunction {
    private final MainActivity mainActivity;
    private final boolean byUnitPrice;

    public ProductScoreFunction(MainActivity mainActivity) {
        this(mainActivity, false);
    }

    private ProductScoreFunction(MainActivity mainActivity, boolean byUnitPrice) {
        this.mainActivity = mainActivity;
        this.byUnitPrice = byUnitPrice;
    }

    static ProductScoreFunction forUnitPrice(MainActivity mainActivity) {
        return new ProductScoreFunction(mainActivity, true);
    }

    @Override
    public double applyAsDouble(Object product) {
        if (byUnitPrice) return MainActivity.productUnitPriceScore(mainActivity, (Models.Product) product);
        return MainActivity.productScore(mainActivity, (Models.Product) product);
    }
}
