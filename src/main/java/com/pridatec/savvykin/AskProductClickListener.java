package com.pridatec.savvykin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Each instance is fixed to one product with its edit field, button and text view; all of these,
 * plus the clicked view, go to MainActivity.onAskProductClick.
 */
public final class AskProductClickListener implements View.OnClickListener {
	private final MainActivity mainActivity;
	private final EditText editText;
	private final Button button;
	private final Models.Product product;
	private final TextView textView;

	public AskProductClickListener(MainActivity mainActivity, EditText editText, Button button,
			Models.Product product, TextView textView) {
		this.mainActivity = mainActivity;
		this.editText = editText;
		this.button = button;
		this.product = product;
		this.textView = textView;
	}

	@Override
	public void onClick(View view) {
		MainActivity.onAskProductClick(mainActivity, editText, button, product, textView, view);
	}
}
