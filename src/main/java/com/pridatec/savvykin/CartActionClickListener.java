package com.pridatec.savvykin;

import android.view.View;
import android.widget.Button;

/**
 * Snapshots the cart summary, both strings and the button when built. A click uses these captured
 * references, in constructor order, even if the originals are later reassigned.
 */
final class CartActionClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Models.CartSummary cartSummary;
    private final String firstValue;
    private final String secondValue;
    private final Button button;

    CartActionClickListener(MainActivity mainActivity, Models.CartSummary cartSummary, String firstValue, String secondValue, Button button) {
        this.mainActivity = mainActivity;
        this.cartSummary = cartSummary;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        MainActivity.handleCartAction(mainActivity, cartSummary, firstValue, secondValue, button, view);
    }
}
