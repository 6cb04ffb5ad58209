package com.pridatec.savvykin;

import java.util.function.Function;

/**
 * Raw Function, so apply accepts Object and casts; a non-CatalogItem argument throws
 * ClassCastException.
 */
final class CatalogItemSortKey45 implements Function {
    CatalogItemSortKey45() {
    }

    @Override
    public Object apply(Object item) {
        return MainActivity.sortCatalogProductsKey45((CatalogClient.CatalogItem) item);
    }
}
