package com.pridatec.savvykin;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
	private final MainActivity mainActivity;

	public WindowInsetsListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
		return MainActivity.applyWindowInsets(mainActivity, view, windowInsets);
	}
}
