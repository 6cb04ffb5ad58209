package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

/**
 * Price sort key from MainActivity.sortKeyPrice; elements must be ShowcaseCandidate instances.
 */
public final class ShowcaseSortPriceFunction implements ToDoubleFunction {
	@Override
	public double applyAsDouble(Object t) {
		return MainActivity.sortKeyPrice((MainActivity.ShowcaseCandidate) t);
	}
}
