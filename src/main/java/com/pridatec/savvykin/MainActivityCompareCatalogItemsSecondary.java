/*
 * Wraps MainActivity.compareCatalogItemsSecondary as a raw Comparator; arguments not of type
 * CatalogClient.CatalogItem throw ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.Comparator;

final class MainActivityCompareCatalogItemsSecondary implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return MainActivity.compareCatalogItemsSecondary((CatalogClient.CatalogItem)first, (CatalogClient.CatalogItem)second);
    }
}
