package com.pridatec.savvykin;

/**
 * Captures the message when created and runs on whichever thread it is posted to.
 */
final class RefreshItemTask implements Runnable {
    private final MainActivity mainActivity;
    private final String message;

    RefreshItemTask(MainActivity mainActivity, String message) {
        this.mainActivity = mainActivity;
        this.message = message;
    }

    @Override
    public void run() {
        MainActivity.refreshItem(mainActivity, message);
    }
}
