package com.pridatec.savvykin;

import android.view.View;

/**
 * Each instance fixes one name and index at construction; both, with the clicked view, go to
 * onNamedItemClick.
 */
public final class NamedItemClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final String name;
	private final int index;

	public NamedItemClickListener(MainActivity mainActivity, String name, int index) {
		this.mainActivity = mainActivity;
		this.name = name;
		this.index = index;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onNamedItemClick(mainActivity, name, index, view);
	}
}
