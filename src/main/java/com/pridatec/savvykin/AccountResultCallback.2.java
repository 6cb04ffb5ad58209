package com.pridatec.savvykin;

import android.widget.Button;

/**
 * Routes the logged-in flag and message, plus the button captured at construction, to
 * MainActivity.onAccountResult.
 */
public final class AccountResultCallback implements AccountClient.Callback {
	private final MainActivity mainActivity;
	private final Button button;

	public AccountResultCallback(MainActivity mainActivity, Button button) {
		this.mainActivity = mainActivity;
		this.button = button;
	}

	@Override
	public void complete(boolean loggedIn, String message) {
		MainActivity.onAccountResult(mainActivity, button, loggedIn, message);
	}
}
