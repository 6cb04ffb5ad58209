package com.pridatec.savvykin;

/**
 * Captures the item id when created and runs on whichever thread it is posted to.
 */
final class RefreshItemTask implements Runnable {
    private final MainActivity mainActivity;
    private final String itemId;

    RefreshItemTask(MainActivity mainActivity, String itemId) {
        this.mainActivity = mainActivity;
        this.itemId = itemId;
    }

    @Override
    public void run() {
        MainActivity.refreshItem(mainActivity, itemId);
    }
}
