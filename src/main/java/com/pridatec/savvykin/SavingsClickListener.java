/*
 * Forwards each click on a view with this listener to MainActivity.onSavingsClick, along with the
 * captured activity.
 */
package com.pridatec.savvykin;

import android.view.View;

public final class SavingsClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;

	public SavingsClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onSavingsClick(mainActivity, view);
	}
}
