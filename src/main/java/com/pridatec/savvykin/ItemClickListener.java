/*
 * Forwards each click to MainActivity.handleItemClick with the item id string fixed at
 * construction and the clicked view, so each instance serves exactly one item id.
 */
package com.pridatec.savvykin;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final String itemId;

    ItemClickListener(MainActivity mainActivity, String itemId) {
        this.mainActivity = mainActivity;
        this.itemId = itemId;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleItemClick(mainActivity, itemId, view);
    }
}
