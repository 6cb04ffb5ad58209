package com.pridatec.savvykin;

/**
 * Selection action that forwards the chosen index to MainActivity.onActionSelected.
 */
public final class SelectedIndexAction implements MainActivity.SimpleItemSelected.Action {
	private final MainActivity mainActivity;

	public SelectedIndexAction(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run(int index) {
		MainActivity.onActionSelected(mainActivity, index);
	}
}
