package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

/**
 * Reads price() from a ShowcaseCandidate; any other element type fails the cast.
 */
public final class ShowcasePriceFunction implements ToDoubleFunction {
	@Override
	public double applyAsDouble(Object t) {
		return ((MainActivity.ShowcaseCandidate) t).price();
	}
}
