package com.pridatec.savvykin;

import java.util.function.ToDoubleFunction;

public final class ProductScoreFunction implements ToDoubleFunction {
	private final MainActivity mainActivity;

	public ProductScoreFunction(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public double applyAsDouble(Object t) {
		return MainActivity.productScore(mainActivity, (Models.Product) t);
	}
}
