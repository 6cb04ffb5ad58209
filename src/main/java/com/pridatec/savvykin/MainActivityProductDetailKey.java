/*
 * Exposes MainActivity.productDetailKey as a raw Function over Models.Product inputs.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class MainActivityProductDetailKey implements Function {
    @Override
    public Object apply(Object product) {
        return MainActivity.productDetailKey((Models.Product)product);
    }
}
