/*
 * Forwards each click on a dialog button to MainActivity.onDialogButtonClick, passing along the
 * activity captured at construction, so the click handling itself lives in MainActivity.
 */
package com.pridatec.savvykin;

import android.content.DialogInterface;

public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
	private final MainActivity mainActivity;

	public DialogButtonClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity.onDialogButtonClick(mainActivity, dialog, which);
	}
}
