/*
 * Function that casts each input to CatalogClient.CatalogItem and returns
 * MainActivity.sortCatalogProductsNameKey for it; any other type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class CatalogItemNameKey implements Function {
    CatalogItemNameKey() {
    }

    @Override
    public Object apply(Object item) {
        return MainActivity.sortCatalogProductsNameKey((CatalogClient.CatalogItem) item);
    }
}
