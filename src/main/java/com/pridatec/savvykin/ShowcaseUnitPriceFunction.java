package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

/**
 * Reads unitPrice() from a ShowcaseCandidate; other element types throw ClassCastException here.
 */
public final class ShowcaseUnitPriceFunction implements ToDoubleFunction {
	@Override
	public double applyAsDouble(Object t) {
		return ((MainActivity.ShowcaseCandidate) t).unitPrice();
	}
}
