/*
 * Binds one product to a view, so a click calls MainActivity.onProductAction with the activity,
 * that product and the clicked view.
 */
package com.pridatec.savvykin;

import android.view.View;

public final class ProductActionClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final Models.Product product;

	public ProductActionClickListener(MainActivity mainActivity, Models.Product product) {
		this.mainActivity = mainActivity;
		this.product = product;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onProductAction(mainActivity, product, view);
	}
}
