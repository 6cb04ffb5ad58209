/*
 * Runnable that calls MainActivity.refreshScreen for the captured activity each time it runs and
 * holds no other state.
 */
package com.pridatec.savvykin;

final class RefreshScreenTask implements Runnable {
    private final MainActivity mainActivity;

    RefreshScreenTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        MainActivity.refreshScreen(mainActivity);
    }
}
