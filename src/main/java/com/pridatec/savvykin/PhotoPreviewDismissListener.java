/*
 * Forwards a photo preview dialog's dismissal to MainActivity.onPhotoPreviewDismissed with the
 * zoom view it was built with, so no activity reference is kept.
 */
package com.pridatec.savvykin;

import android.content.DialogInterface;

public final class PhotoPreviewDismissListener implements DialogInterface.OnDismissListener {
	private final ZoomImageView zoomImage;

	public PhotoPreviewDismissListener(ZoomImageView zoomImage) {
		this.zoomImage = zoomImage;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		MainActivity.onPhotoPreviewDismissed(zoomImage, dialog);
	}
}
