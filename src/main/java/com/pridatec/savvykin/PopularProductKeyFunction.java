/*
 * Raw Function adapter that maps a Models.Product to MainActivity.popularProductKey; any other
 * argument type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

public final class PopularProductKeyFunction implements Function {
	@Override
	public Object apply(Object t) {
		return MainActivity.popularProductKey((Models.Product) t);
	}
}
