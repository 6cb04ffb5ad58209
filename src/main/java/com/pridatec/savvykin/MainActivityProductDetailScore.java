/*
 * Exposes MainActivity.productDetailScore as a raw ToIntFunction, casting each input to
 * Models.Product.
 */
package com.pridatec.savvykin;

import java.util.function.ToIntFunction;

final class MainActivityProductDetailScore implements ToIntFunction {
    @Override
    public int applyAsInt(Object product) {
        return MainActivity.productDetailScore((Models.Product)product);
    }
}
