/*
 * Forwards a click on a dialog choice to MainActivity.onDialogChoiceClick, passing the stored
 * activity, the dialog and the clicked index unchanged.
 */
package com.pridatec.savvykin;

import android.content.DialogInterface;

public final class DialogChoiceClickListener implements DialogInterface.OnClickListener {
	private final MainActivity mainActivity;

	public DialogChoiceClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity.onDialogChoiceClick(mainActivity, dialog, which);
	}
}
