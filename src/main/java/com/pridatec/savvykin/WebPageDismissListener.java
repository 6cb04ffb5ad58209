/*
 * Forwards a web page dialog's dismissal to MainActivity.onWebPageDismissed with the WebView it
 * was built with, rather than with an activity.
 */
package com.pridatec.savvykin;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class WebPageDismissListener implements DialogInterface.OnDismissListener {
	private final WebView webView;

	public WebPageDismissListener(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		MainActivity.onWebPageDismissed(webView, dialog);
	}
}
