package com.pridatec.savvykin;

import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * The product and views are captured by reference at construction;
 * MainActivity.renderRelatedProducts receives them only when run() executes.
 */
public final class RelatedProductsRunnable implements Runnable {
	private final MainActivity mainActivity;
	private final LinearLayout layout;
	private final Models.Product product;
	private final Spinner spinner;

	public RelatedProductsRunnable(MainActivity mainActivity, LinearLayout layout, Models.Product product, Spinner spinner) {
		this.mainActivity = mainActivity;
		this.layout = layout;
		this.product = product;
		this.spinner = spinner;
	}

	@Override
	public void run() {
		MainActivity.renderRelatedProducts(mainActivity, layout, product, spinner);
	}
}
