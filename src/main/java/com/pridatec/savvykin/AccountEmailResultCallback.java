/*
 * Adapts the AccountClient callback to the static MainActivity.handleAccountEmailResult. The
 * success flag and message pass through unchanged.
 */
package com.pridatec.savvykin;

import org.json.JSONException;

/**
 * Carries the profile email captured at construction into every result it forwards.
 */
final class AccountEmailResultCallback implements AccountClient.Callback {
    private final MainActivity mainActivity;
    private final String profileEmail;

    AccountEmailResultCallback(MainActivity mainActivity, String profileEmail) {
        this.mainActivity = mainActivity;
        this.profileEmail = profileEmail;
    }

    @Override
    public void complete(boolean success, String message) {
        try {
            MainActivity.handleAccountEmailResult(mainActivity, profileEmail, success, message);
        } catch (JSONException error) {
            // complete cannot declare the checked JSONException, so it is rethrown unchecked to
            // whatever code invokes the callback.
            throw new RuntimeException(error);
        }
    }
}
