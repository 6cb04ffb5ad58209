package com.pridatec.savvykin;

import java.util.List;

/**
 * Binds a fixed list and label. The selected position is passed through as given, with no bounds
 * check.
 */
final class MainActivityOnItemSelectedWithList implements MainActivity.SimpleItemSelected.Action {
    private final MainActivity activity;

    private final List items;

    private final String label;

    MainActivityOnItemSelectedWithList(MainActivity activity, List items, String label) {
        this.activity = activity;
        this.items = items;
        this.label = label;
    }

    @Override
    public void run(int position) {
        MainActivity.onItemSelectedWithList(activity, items, label, position);
    }
}
