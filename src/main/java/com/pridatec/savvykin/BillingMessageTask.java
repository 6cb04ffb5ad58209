package com.pridatec.savvykin;

/**
 * Captures the message when created and runs on whichever thread it is posted to.
 */
final class BillingMessageTask implements Runnable {
    private final MainActivity mainActivity;
    private final String message;

    BillingMessageTask(MainActivity mainActivity, String message) {
        this.mainActivity = mainActivity;
        this.message = message;
    }

    @Override
    public void run() {
        MainActivity.deliverBillingMessage(mainActivity, message);
    }
}
