/*
 * Raw Comparator that orders MainActivity.ShowcaseCandidate objects by delegating to
 * MainActivity.compareShowcaseCandidates; other types throw ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.Comparator;

public final class ShowcaseCandidateComparator implements Comparator {
	@Override
	public int compare(Object t, Object u) {
		return MainActivity.compareShowcaseCandidates((MainActivity.ShowcaseCandidate) t, (MainActivity.ShowcaseCandidate) u);
	}
}
