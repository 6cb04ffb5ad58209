/*
 * Receives the bitmap from a CatalogClient image request and hands it to
 * MainActivity.loadPhotoPreview together with the activity, the preview dialog and the zoom view
 * captured when the request was made.
 */
package com.pridatec.savvykin;

import android.app.Dialog;
import android.graphics.Bitmap;

public final class PhotoPreviewImageCallback implements CatalogClient.ImageCallback {
	private final MainActivity mainActivity;
	private final Dialog dialog;
	private final ZoomImageView zoomImage;

	public PhotoPreviewImageCallback(MainActivity mainActivity, Dialog dialog, ZoomImageView zoomImage) {
		this.mainActivity = mainActivity;
		this.dialog = dialog;
		this.zoomImage = zoomImage;
	}

	/**
	 * Runs whenever the client reports completion and passes the bitmap through unchanged; any
	 * handling of a missing image is up to loadPhotoPreview.
	 */
	@Override
	public void onComplete(Bitmap bitmap) {
		MainActivity.loadPhotoPreview(mainActivity, dialog, zoomImage, bitmap);
	}
}
