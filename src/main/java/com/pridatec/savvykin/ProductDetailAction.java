package com.pridatec.savvykin;

/**
 * Selection action that passes the chosen index and captured runnable to
 * MainActivity.showProductDetail.
 */
public final class ProductDetailAction implements MainActivity.SimpleItemSelected.Action {
	private final Runnable runnable;

	public ProductDetailAction(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run(int index) {
		MainActivity.showProductDetail(runnable, index);
	}
}
