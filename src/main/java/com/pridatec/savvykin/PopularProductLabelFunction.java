/*
 * Raw Function adapter that maps a Models.Product to MainActivity.popularProductLabel; any other
 * argument type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

public final class PopularProductLabelFunction implements Function {
	@Override
	public Object apply(Object t) {
		return MainActivity.popularProductLabel((Models.Product) t);
	}
}
