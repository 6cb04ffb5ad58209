/*
 * Implements MainActivity.SimpleItemSelected.Action so each selected position is passed, with the
 * stored activity, to MainActivity.onFilterSelected.
 */
package com.pridatec.savvykin;

final class MainActivityOnFilterSelected implements MainActivity.SimpleItemSelected.Action {
    private final MainActivity activity;

    MainActivityOnFilterSelected(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(int position) {
        MainActivity.onFilterSelected(activity, position);
    }
}
