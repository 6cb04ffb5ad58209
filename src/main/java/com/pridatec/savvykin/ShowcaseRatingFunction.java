/*
 * Raw Function mapping a Models.Product to MainActivity.showcaseRatingKey; other argument types
 * fail the cast.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

public final class ShowcaseRatingFunction implements Function {
  @Override public final Object apply(Object product) {
    return MainActivity.showcaseRatingKey((Models.Product) product);
  }
}
