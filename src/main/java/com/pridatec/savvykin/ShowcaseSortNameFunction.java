/*
 * Raw Function that extracts a ShowcaseCandidate's name sort key via MainActivity.sortKeyName, for
 * use in comparator chains.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

public final class ShowcaseSortNameFunction implements Function {
	@Override
	public Object apply(Object t) {
		return MainActivity.sortKeyName((MainActivity.ShowcaseCandidate) t);
	}
}
