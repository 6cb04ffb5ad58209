/*
 * Holds one dialog so that MainActivity.dismissDialog can be called on it later by anything that
 * accepts a Runnable.
 */
package com.pridatec.savvykin;

import android.app.Dialog;

public final class DismissDialogRunnable implements Runnable {
	private final Dialog dialog;

	public DismissDialogRunnable(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		MainActivity.dismissDialog(dialog);
	}
}
