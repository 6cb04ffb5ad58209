/*
 * Exposes MainActivity.catalogItemSecondaryKey as a raw Function, casting each input to
 * CatalogClient.CatalogItem before delegating.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class MainActivityCatalogItemSecondaryKey implements Function {
    @Override
    public Object apply(Object item) {
        return MainActivity.catalogItemSecondaryKey((CatalogClient.CatalogItem)item);
    }
}
