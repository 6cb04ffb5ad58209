/*
 * Runnable that calls MainActivity.refreshContent on the activity it was built with each time it
 * runs.
 */
package com.pridatec.savvykin;

public final class RefreshRunnable implements Runnable {
	private final MainActivity mainActivity;

	public RefreshRunnable(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		MainActivity.refreshContent(mainActivity);
	}
}
