/*
 * Runnable that calls MainActivity.applyFlag with the boolean fixed at construction.
 */
package com.pridatec.savvykin;

import org.json.JSONException;

final class FlagTask implements Runnable {
    private final MainActivity mainActivity;
    private final boolean flag;

    FlagTask(MainActivity mainActivity, boolean flag) {
        this.mainActivity = mainActivity;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            MainActivity.applyFlag(mainActivity, flag);
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
