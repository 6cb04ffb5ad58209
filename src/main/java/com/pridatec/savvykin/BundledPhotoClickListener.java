package com.pridatec.savvykin;

import android.view.View;

/**
 * Each instance fixes one product name and photo resource at construction; both, with the
 * clicked view, go to onBundledPhotoClick.
 */
public final class BundledPhotoClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final String productName;
	private final int photoRes;

	public BundledPhotoClickListener(MainActivity mainActivity, String productName, int photoRes) {
		this.mainActivity = mainActivity;
		this.productName = productName;
		this.photoRes = photoRes;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onBundledPhotoClick(mainActivity, productName, photoRes, view);
	}
}
