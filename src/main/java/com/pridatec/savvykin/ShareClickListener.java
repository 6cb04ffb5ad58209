package com.pridatec.savvykin;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The loaded-image array is stored by reference, not copied, so entries set after construction are
 * what MainActivity.onShareClick sees.
 */
public final class ShareClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final String productName;
	private final Bitmap[] loadedImage;
	private final String imageUrl;

	public ShareClickListener(MainActivity mainActivity, String productName, Bitmap[] loadedImage, String imageUrl) {
		this.mainActivity = mainActivity;
		this.productName = productName;
		this.loadedImage = loadedImage;
		this.imageUrl = imageUrl;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onShareClick(mainActivity, productName, loadedImage, imageUrl, view);
	}
}
