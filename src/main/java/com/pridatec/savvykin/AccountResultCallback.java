package com.pridatec.savvykin;

import org.json.JSONException;

final class AccountResultCallback implements AccountClient.Callback {
    private final MainActivity mainActivity;

    AccountResultCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void complete(boolean success, String message) {
        try {
            MainActivity.handleAccountResult(mainActivity, success, message);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
