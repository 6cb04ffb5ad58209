package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

public final class ProductPriceScoreFunction implements ToDoubleFunction {
	private final MainActivity mainActivity;

	public ProductPriceScoreFunction(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public double applyAsDouble(Object t) {
		return MainActivity.productPriceScore(mainActivity, (Models.Product) t);
	}
}
