package com.pridatec.savvykin;

import android.widget.Button;
import org.json.JSONException;

/**
 * Routes the result flag and message to MainActivity: with a button captured at construction, to
 * onAccountResult along with that button; without one, to handleAccountResult.
 */
final class AccountResultCallback implements AccountClient.Callback {
    private final MainActivity mainActivity;
    private final Button button;

    AccountResultCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.button = null;
    }

    public AccountResultCallback(MainActivity mainActivity, Button button) {
        this.mainActivity = mainActivity;
        this.button = button;
    }

    @Override
    public void complete(boolean success, String message) {
        if (button != null) {
            MainActivity.onAccountResult(mainActivity, button, success, message);
            return;
        }
        try {
            MainActivity.handleAccountResult(mainActivity, success, message);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
