package com.pridatec.savvykin;

import android.view.View;

/**
 * Click handler bound to one product; forwards that product and the clicked view to
 * MainActivity.onProductClick.
 */
public final class ProductClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final Models.Product product;

	public ProductClickListener(MainActivity mainActivity, Models.Product product) {
		this.mainActivity = mainActivity;
		this.product = product;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onProductClick(mainActivity, product, view);
	}
}
