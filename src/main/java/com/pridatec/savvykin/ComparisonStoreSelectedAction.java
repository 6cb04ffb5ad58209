package com.pridatec.savvykin;

/**
 * Selection action that forwards the chosen index to MainActivity.onComparisonStoreSelected.
 */
public final class ComparisonStoreSelectedAction implements MainActivity.SimpleItemSelected.Action {
	private final MainActivity mainActivity;

	public ComparisonStoreSelectedAction(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run(int index) {
		MainActivity.onComparisonStoreSelected(mainActivity, index);
	}
}
