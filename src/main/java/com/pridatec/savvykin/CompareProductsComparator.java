/*
 * Exposes MainActivity.compareProducts as a Comparator so product lists can use standard
 * collection sorting.
 */
package com.pridatec.savvykin;

import java.util.Comparator;

/** Comparator entry point for compareProducts. */
public final class CompareProductsComparator implements Comparator<Models.Product> {
  @Override public final int compare(Models.Product left, Models.Product right) {
    return MainActivity.compareProducts(left, right);
  }
}
