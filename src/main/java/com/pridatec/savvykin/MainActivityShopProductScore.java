/*
 * Exposes MainActivity.shopProductScore as a raw ToIntFunction, casting each input to
 * Models.Product.
 */
package com.pridatec.savvykin;

import java.util.function.ToIntFunction;

final class MainActivityShopProductScore implements ToIntFunction {
    @Override
    public int applyAsInt(Object product) {
        return MainActivity.shopProductScore((Models.Product)product);
    }
}
