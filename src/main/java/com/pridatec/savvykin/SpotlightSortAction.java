package com.pridatec.savvykin;

/**
 * Selection action that passes the chosen index and captured runnable to
 * MainActivity.onSpotlightSortAction.
 */
public final class SpotlightSortAction implements MainActivity.SimpleItemSelected.Action {
	private final Runnable runnable;

	public SpotlightSortAction(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run(int index) {
		MainActivity.onSpotlightSortAction(runnable, index);
	}
}
