/*
 * Routes editor actions from a product text field to MainActivity.handleEditorAction, adding the
 * activity, the field and a related button captured at construction. The field passed to the
 * constructor and the TextView given by Android are both forwarded, so the handler receives each
 * of them.
 */
package com.pridatec.savvykin;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class ProductEditorActionListener implements TextView.OnEditorActionListener {
	private final MainActivity mainActivity;
	private final EditText editText;
	private final Button button;

	public ProductEditorActionListener(MainActivity mainActivity, EditText editText, Button button) {
		this.mainActivity = mainActivity;
		this.editText = editText;
		this.button = button;
	}

	/**
	 * The boolean from handleEditorAction is returned to Android as is; under the
	 * OnEditorActionListener contract, true marks the action as consumed.
	 */
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		return MainActivity.handleEditorAction(mainActivity, editText, button, textView, actionId, keyEvent);
	}
}
