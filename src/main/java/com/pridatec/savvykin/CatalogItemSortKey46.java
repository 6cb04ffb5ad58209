package com.pridatec.savvykin;

import java.util.function.Function;

final class CatalogItemSortKey46 implements Function {
    CatalogItemSortKey46() {
    }

    @Override
    public Object apply(Object item) {
        // Raw Function: an argument that is not a CatalogItem throws ClassCastException here.
        return MainActivity.sortCatalogProductsKey46((CatalogClient.CatalogItem) item);
    }
}
