package com.pridatec.savvykin;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The loaded-image array is stored by reference, not copied, so entries set after construction are
 * what MainActivity.onRemotePhotoClick sees.
 */
public final class RemotePhotoClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final String productName;
	private final Bitmap[] loadedImage;
	private final String imageUrl;

	public RemotePhotoClickListener(MainActivity mainActivity, String productName, Bitmap[] loadedImage, String imageUrl) {
		this.mainActivity = mainActivity;
		this.productName = productName;
		this.loadedImage = loadedImage;
		this.imageUrl = imageUrl;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onRemotePhotoClick(mainActivity, productName, loadedImage, imageUrl, view);
	}
}
