/*
 * Click handler bound to one product; each click passes the activity, that product and the clicked
 * view to MainActivity.onBackToShopClick.
 */
package com.pridatec.savvykin;

import android.view.View;

import org.json.JSONException;

public final class BackToShopClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final Models.Product product;

	public BackToShopClickListener(MainActivity mainActivity, Models.Product product) {
		this.mainActivity = mainActivity;
		this.product = product;
	}

	@Override
	public void onClick(View view) {
		try {
			MainActivity.onBackToShopClick(mainActivity, product, view);
		} catch (JSONException e) {
			// onClick cannot throw the checked JSONException, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
