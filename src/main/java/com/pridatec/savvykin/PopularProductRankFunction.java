/*
 * Raw ToIntFunction adapter that maps a Models.Product to its MainActivity.popularProductRank; any
 * other argument type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.ToIntFunction;

public final class PopularProductRankFunction implements ToIntFunction {
	@Override
	public int applyAsInt(Object t) {
		return MainActivity.popularProductRank((Models.Product) t);
	}
}
