/*
 * Function that casts each input to Models.Product and returns
 * MainActivity.showProductDetailBrandKey for it; any other type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class ProductDetailBrandKey implements Function {
    ProductDetailBrandKey() {
    }

    @Override
    public Object apply(Object product) {
        return MainActivity.showProductDetailBrandKey((Models.Product) product);
    }
}
