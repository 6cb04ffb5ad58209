/*
 * Implements MainActivity.SimpleItemSelected.Action so each selected position is passed, with the
 * stored activity, to MainActivity.onSortSelected.
 */
package com.pridatec.savvykin;

final class MainActivityOnSortSelected implements MainActivity.SimpleItemSelected.Action {
    private final MainActivity activity;

    MainActivityOnSortSelected(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(int position) {
        MainActivity.onSortSelected(activity, position);
    }
}
