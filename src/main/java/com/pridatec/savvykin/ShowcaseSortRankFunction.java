/*
 * Raw ToIntFunction that extracts a ShowcaseCandidate's rank sort key via
 * MainActivity.sortKeyRank, for comparator chains.
 */
package com.pridatec.savvykin;

import java.util.function.ToIntFunction;

public final class ShowcaseSortRankFunction implements ToIntFunction {
	@Override
	public int applyAsInt(Object t) {
		return MainActivity.sortKeyRank((MainActivity.ShowcaseCandidate) t);
	}
}
