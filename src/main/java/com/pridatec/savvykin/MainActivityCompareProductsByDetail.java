/*
 * Wraps MainActivity.compareProductsByDetail as a raw Comparator that casts both arguments to
 * Models.Product, so other types throw.
 */
package com.pridatec.savvykin;

import java.util.Comparator;

final class MainActivityCompareProductsByDetail implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return MainActivity.compareProductsByDetail((Models.Product)first, (Models.Product)second);
    }
}
