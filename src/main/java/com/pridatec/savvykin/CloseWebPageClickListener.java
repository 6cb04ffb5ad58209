package com.pridatec.savvykin;

import android.app.Dialog;
import android.view.View;

/**
 * Forwards the clicked view and the captured dialog to MainActivity.closeWebPage.
 */
public final class CloseWebPageClickListener implements View.OnClickListener {
	private final Dialog dialog;

	public CloseWebPageClickListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		MainActivity.closeWebPage(dialog, view);
	}
}
