package com.pridatec.savvykin;

/**
 * Selection action that passes the chosen index and captured runnable to
 * MainActivity.runOnSavingsSelection.
 */
public final class SavingsSpotlightAction implements MainActivity.SimpleItemSelected.Action {
	private final Runnable runnable;

	public SavingsSpotlightAction(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run(int index) {
		MainActivity.runOnSavingsSelection(runnable, index);
	}
}
