package com.pridatec.savvykin;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The bitmaps array is stored by reference, not copied, so entries set after construction are what
 * MainActivity.onShareClick sees.
 */
public final class ShareClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final String text;
	private final Bitmap[] bitmaps;
	private final String title;

	public ShareClickListener(MainActivity mainActivity, String text, Bitmap[] bitmaps, String title) {
		this.mainActivity = mainActivity;
		this.text = text;
		this.bitmaps = bitmaps;
		this.title = title;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onShareClick(mainActivity, text, bitmaps, title, view);
	}
}
