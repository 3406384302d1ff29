/*
 * Creates and wires up the payment WebView for the IapWeb context. The constructor builds the
 * WebView, a handler and a JsBridge that sends to that handler. setupScreen wraps the WebView in
 * two full-size LinearLayouts, and getMainContainer returns the outer one. setupBrowser configures
 * settings, cookies and the user agent, registers the bridge under a decoded name, and installs
 * the page and chrome clients. getMainContainer returns null until setupScreen has run, and
 * setupBrowser must run before pages load for the clients to apply.
 */
package com.skplanet.payplanet.dodo.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.skplanet.dodo.IapWeb;
import com.skplanet.payplanet.dodo.webview.intr.JsBridge;
import com.skplanet.payplanet.iap.client.PayplanetContext;

public final class IapWebViewManager {
	private IapWeb iapWeb = null;
	private WebView webView = null;
	private JsBridge jsBridge = null;
	private IapWebHandler webHandler = null;
	/**
	 * Both layouts are null until setupScreen creates them.
	 */
	private LinearLayout rootLayout, webViewContainer;

	public IapWebViewManager(IapWeb iapWeb) {
		this.iapWeb = iapWeb;
		webView = new WebView(iapWeb);
		webHandler = new IapWebHandler(iapWeb);
		jsBridge = new JsBridge(iapWeb, webHandler);
	}

	public final WebView getWebview() {return webView;}
	public final IapWebHandler getIapWebHandler() {return webHandler;}
	public final JsBridge getJsbridge() {return jsBridge;}

	public final void setupScreen() {
		// The weight of 1 lets the root take the remaining space when its parent is a
		// LinearLayout.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		rootLayout = new LinearLayout(iapWeb);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(layoutParams);

		webViewContainer = new LinearLayout(iapWeb);
		LinearLayout.LayoutParams webViewContainerParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		webViewContainer.setLayoutParams(webViewContainerParams);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		webViewContainer.addView(webView);
		// Index 0 places the container first in the root.
		rootLayout.addView(webViewContainer,0);
	}

	public final void setupBrowser(Activity activity, AlertDialog ispAlertDialog) {
		// The user agent is reset to the platform default before the SDK suffix is appended. Each
		// call therefore produces the default plus one suffix, instead of stacking suffixes.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		// Enable default UA.
		webSettings.setUserAgentString(null);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Pages are always fetched from the network and never served from the HTTP cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, HTTPS pages may not load HTTP subresources. Third-party
			// cookies are switched on per WebView only at this level.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

			// Turn on the third party cookie support
			CookieManager cookieMgr = CookieManager.getInstance();
			cookieMgr.setAcceptCookie(true);
			cookieMgr.setAcceptThirdPartyCookies(webView, true);

		}

		// Append the SDK string to the user agent.
		webSettings.setUserAgentString(webSettings.getUserAgentString().concat(PayplanetContext.getInstance().getSdkString()));
		webView.setScrollbarFadingEnabled(true);
		// Decode the bridge name.
		byte seed = (byte) (bridgeNameBytes[12] - 1);
		// The length, start value and start index all derive from the final table byte. Each
		// following byte is the previous byte plus the next table entry plus 6, and the bytes are
		// read as ISO-8859-1-style high-byte-zero characters.
		int sourceIndex = (byte) -bridgeNameBytes[12] + 4;
		int length = (byte) seed * 3 + 10;
		byte[] source = bridgeNameBytes;
		int value = 73 - seed * 2;
		int position = -1;
		byte[] nameBytes = new byte[length];
		int last = length - 1;
		while (true) {
			position++;
			nameBytes[position] = (byte) value;
			if (position == last) {
				break;
			}
			sourceIndex++;
			value = value + source[sourceIndex] + 6;
		}
		// Add bridge
		webView.addJavascriptInterface(jsBridge, new String(nameBytes, 0).intern());
		// Add WebviewClient
		IapWebviewClient webviewClient = new IapWebviewClient(activity, webView, jsBridge);
		// The client shows this dialog when a matching intent URL finds no app. A null dialog
		// fails only at that point.
		webviewClient.setAlertIsp(ispAlertDialog);
		webView.setWebViewClient(webviewClient);
		// Console output goes to DevChromeClient, which drops it.
		webView.setWebChromeClient(new DevChromeClient());
	}
	/**
	 * The bridge name's source bytes. Entry 12 sets the decoder's length, start value and start
	 * index.
	 */
	private static final byte bridgeNameBytes[] = { 87, -84, 85, -14, -14, 9, -10, 23, -13, 10, -23, 11, 1 };

	public final View getMainContainer() {
		// Returns null until setupScreen has run.
		return rootLayout;
	}
}
