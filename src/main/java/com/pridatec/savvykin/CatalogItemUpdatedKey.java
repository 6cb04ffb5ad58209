/*
 * Function that casts each input to CatalogClient.CatalogItem and returns
 * MainActivity.sortCatalogProductsUpdatedKey for it; any other type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class CatalogItemUpdatedKey implements Function {
    CatalogItemUpdatedKey() {
    }

    @Override
    public Object apply(Object item) {
        return MainActivity.sortCatalogProductsUpdatedKey((CatalogClient.CatalogItem) item);
    }
}
