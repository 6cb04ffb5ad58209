package com.pridatec.savvykin;

import java.util.List;

/**
 * Binds a fixed store list and query. The selected position is passed through as given, with no
 * bounds check.
 */
final class MainActivityOnStorePickerSelected implements MainActivity.SimpleItemSelected.Action {
    private final MainActivity activity;

    private final List storeChoices;

    private final String activeQuery;

    MainActivityOnStorePickerSelected(MainActivity activity, List storeChoices, String activeQuery) {
        this.activity = activity;
        this.storeChoices = storeChoices;
        this.activeQuery = activeQuery;
    }

    @Override
    public void run(int position) {
        MainActivity.onStorePickerSelected(activity, storeChoices, activeQuery, position);
    }
}
