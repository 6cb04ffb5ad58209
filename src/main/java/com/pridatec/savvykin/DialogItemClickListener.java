/*
 * Forwards a click on a dialog list item to MainActivity.onDialogItemClick, passing the stored
 * activity, the dialog and the clicked position unchanged.
 */
package com.pridatec.savvykin;

import android.content.DialogInterface;

public final class DialogItemClickListener implements DialogInterface.OnClickListener {
	private final MainActivity mainActivity;

	public DialogItemClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity.onDialogItemClick(mainActivity, dialog, which);
	}
}
