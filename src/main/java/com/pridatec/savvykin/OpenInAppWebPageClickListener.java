package com.pridatec.savvykin;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards the clicked view and the captured dialog to MainActivity.openInAppWebPage.
 */
public final class OpenInAppWebPageClickListener implements View.OnClickListener {
	private final Dialog dialog;

	public OpenInAppWebPageClickListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		MainActivity.openInAppWebPage(dialog, view);
	}
}
