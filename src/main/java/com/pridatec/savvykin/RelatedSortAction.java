package com.pridatec.savvykin;

/**
 * Selection action that passes the chosen index and captured runnable to
 * MainActivity.onRelatedSortSelected.
 */
public final class RelatedSortAction implements MainActivity.SimpleItemSelected.Action {
	private final Runnable runnable;

	public RelatedSortAction(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run(int index) {
		MainActivity.onRelatedSortSelected(runnable, index);
	}
}
