/*
 * Receives WebView console messages and drops them without doing anything.
 */
package com.skplanet.payplanet.dodo.webview;

import android.webkit.WebChromeClient;

public class DevChromeClient extends WebChromeClient {
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	}
}
