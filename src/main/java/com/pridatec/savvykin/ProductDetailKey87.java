package com.pridatec.savvykin;

import java.util.function.Function;

final class ProductDetailKey87 implements Function {
    ProductDetailKey87() {
    }

    @Override
    public Object apply(Object product) {
        // The cast fails for anything but a Models.Product, but null passes through to the
        // delegate.
        return MainActivity.showProductDetailKey87((Models.Product) product);
    }
}
