/*
 * Function that casts each input to Models.Product and returns
 * MainActivity.showProductDetailNameKey for it; any other type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class ProductDetailNameKey implements Function {
    ProductDetailNameKey() {
    }

    @Override
    public Object apply(Object product) {
        return MainActivity.showProductDetailNameKey((Models.Product) product);
    }
}
