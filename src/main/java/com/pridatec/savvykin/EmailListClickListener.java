package com.pridatec.savvykin;

import android.view.View;
import android.widget.Button;

/**
 * Snapshots the cart summary, the store name, its address and the email button when built. A
 * click uses these captured references, in constructor order, even if the originals are later
 * reassigned.
 */
final class EmailListClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Models.CartSummary cartSummary;
    private final String displayStoreName;
    private final String displayStoreAddress;
    private final Button emailList;

    EmailListClickListener(MainActivity mainActivity, Models.CartSummary cartSummary, String displayStoreName, String displayStoreAddress, Button emailList) {
        this.mainActivity = mainActivity;
        this.cartSummary = cartSummary;
        this.displayStoreName = displayStoreName;
        this.displayStoreAddress = displayStoreAddress;
        this.emailList = emailList;
    }

    @Override
    public void onClick(View view) {
        MainActivity.onEmailListClick(mainActivity, cartSummary, displayStoreName, displayStoreAddress, emailList, view);
    }
}
