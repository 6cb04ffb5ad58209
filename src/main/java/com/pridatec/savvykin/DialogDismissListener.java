/*
 * Forwards the dismissal of a dialog to MainActivity.onDialogDismissed, passing the stored
 * activity so the activity's static handler can react to it.
 */
package com.pridatec.savvykin;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	private final MainActivity mainActivity;

	public DialogDismissListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		MainActivity.onDialogDismissed(mainActivity, dialog);
	}
}
