package com.pridatec.savvykin;

import java.util.function.Function;

final class ProductDetailKey86 implements Function {
    ProductDetailKey86() {
    }

    @Override
    public Object apply(Object product) {
        // Raw Function: a non-Product argument throws ClassCastException before the delegate runs.
        return MainActivity.showProductDetailKey86((Models.Product) product);
    }
}
