/*
 * Raw Function that extracts a ShowcaseCandidate's group sort key via MainActivity.sortKeyGroup,
 * for use in comparator chains.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

public final class ShowcaseSortGroupFunction implements Function {
	@Override
	public Object apply(Object t) {
		return MainActivity.sortKeyGroup((MainActivity.ShowcaseCandidate) t);
	}
}
