/*
 * Forwards each click on a view with this listener to MainActivity.onMainClick, along with the
 * activity captured at construction.
 */
package com.pridatec.savvykin;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;

	public MainClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onMainClick(mainActivity, view);
	}
}
