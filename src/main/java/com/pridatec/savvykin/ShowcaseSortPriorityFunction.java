/*
 * Raw ToIntFunction that extracts a ShowcaseCandidate's priority sort key via
 * MainActivity.sortKeyPriority, for comparator chains.
 */
package com.pridatec.savvykin;

import java.util.function.ToIntFunction;

public final class ShowcaseSortPriorityFunction implements ToIntFunction {
	@Override
	public int applyAsInt(Object t) {
		return MainActivity.sortKeyPriority((MainActivity.ShowcaseCandidate) t);
	}
}
