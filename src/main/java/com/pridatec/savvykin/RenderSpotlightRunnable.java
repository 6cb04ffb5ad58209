package com.pridatec.savvykin;

import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

/**
 * All four values are stored by reference, so changes made to the list before run() are what
 * MainActivity.renderSpotlightShelf sees.
 */
public final class RenderSpotlightRunnable implements Runnable {
	private final MainActivity mainActivity;
	private final LinearLayout layout;
	private final List items;
	private final Spinner spinner;

	public RenderSpotlightRunnable(MainActivity mainActivity, LinearLayout layout, List items, Spinner spinner) {
		this.mainActivity = mainActivity;
		this.layout = layout;
		this.items = items;
		this.spinner = spinner;
	}

	@Override
	public void run() {
		MainActivity.renderSpotlightShelf(mainActivity, layout, items, spinner);
	}
}
