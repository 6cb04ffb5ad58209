package com.pridatec.savvykin;

import org.json.JSONException;

/**
 * Carries the item id captured at construction into every result it forwards.
 */
final class AccountResultCallback24 implements AccountClient.Callback {
    private final MainActivity mainActivity;
    private final String itemId;

    AccountResultCallback24(MainActivity mainActivity, String itemId) {
        this.mainActivity = mainActivity;
        this.itemId = itemId;
    }

    @Override
    public void complete(boolean success, String message) {
        try {
            MainActivity.handleAccountResult24(mainActivity, itemId, success, message);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
