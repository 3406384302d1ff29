/*
 * Runs the page lifecycle and link routing for a payment WebView in a host Activity. When a page
 * starts, the client shows one cancelable progress dialog whose text depends on the device locale.
 * When the page finishes, it dismisses the dialog and loads a follow-up URL; the loading flag
 * pairs these two steps so that overlapping starts share a single dialog. URL loads go one of
 * three ways: one prefix opens an external view intent, a group of prefixes stays inside the
 * WebView, and every other URL is parsed as an intent URI and handed to another app, with
 * fallbacks when no app handles it. Every literal string comes from the private decoder over the
 * shared short table.
 */
package com.skplanet.payplanet.dodo.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.skplanet.payplanet.dodo.webview.intr.JsBridge;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Locale;

public class IapWebviewClient extends WebViewClient {
	/**
	 * decode reads runs of consecutive entries from this table, and a few entries also feed
	 * decoder arguments directly. Reordering or removing any entry breaks the strings that depend
	 * on it.
	 */
	private static final short[] ENCODED = {122, 53, -9, -54, -583, -612, -588, -589, -610, -537, -584, -595, -663, -581,
			-591, -612, -580, -600, -554, -645, -543, -639, -607, -588, -594, -549, -593, -633, -608, -584, -616, -536,
			-593, -582, -646, -608, -584, -616, -536, -593, -582, -652, -607, -588, -594, -549, 2513, -1183, -14515,
			17777, 224, -5691, -199, 4714, -623, -20381, -581, 13869, 625, 1725, -18599, 20381, -1799, -1939, -4907,
			1393, -1967, -15341, -605, -592, -592, -597, -582, -602, -598, -588, -552, -595, -584, -595, -580, -614,
			-591, -526, -652, -607, -588, -594, -607, -595, -591, -541, -584, -595, -586, -616, -574, -613, -579, -610,
			-586, -602, -599, -537, -628, -603, -508, -639, -630, -581, -598, -600, -600, -588, -538, -595, -595, -595,
			-595, -595, -581, -643, -623, -588, -591, -613, -581, -526, -682, -573, -603, -606, -525, -598, -581, -598,
			-600, -600, -588, -607, -595, -591, -598, -538, -584, -595, -600, -601, -588, -597, -594, -586, -615, -532,
			-608, -585, -609, -592, -589, -590, -541, -654, -600, -601, -580, -604, -601, -525, -646, -597, -612, -584,
			-601, -594, -531, -635, -582, -591, -613, -611, -577, -541, -657, -602, -605, -592, -592, -597, -582, -602,
			-598, -588, -552, -584, -595, -600, -601, -580, -604, -601, -537, -584, -595, -586, -616, -574, -613, -579,
			-610, -586, -602, -599, -537, -656, -581, -600, -585, -606, -603, -522, -622, -587, -610, -591, -624, -588,
			-611, -578, -612, -602, -520, -653, -588, -613, -567, -609, -592, -537, -674, -581, -600, -585, -606, -603,
			-522, -622, -587, -610, -602, -609, -592, -529, -624, -595, -566, -680, -588, -585, -596, -596, -598, -600,
			-586, -594, -536};
	/**
	 * This value is mixed with masks and offsets to form decoder arguments. Because it is not
	 * final, changing it at runtime changes every string derived from it.
	 */
	private static int keyBase = 155;
	/**
	 * Both maps use the same decoded key, so onPageStarted can find the progress text for either
	 * locale with a single lookup.
	 */
	private static final LinkedHashMap<String, String> koreanTexts = new LinkedHashMap<>();
	private static final LinkedHashMap<String, String> defaultTexts = new LinkedHashMap<>();
	private Activity activity;
	private WebView webView;
	private ProgressDialog progressDialog;
	private AlertDialog ispAlertDialog;
	private JsBridge jsBridge;
	/**
	 * True while a dialog shown by onPageStarted is open. onPageFinished clears it when it
	 * dismisses that dialog.
	 */
	private boolean loading = false;

	static {
		// Filled once when the class loads. The key comes from the same decode call that
		// onPageStarted repeats, and intern() makes the two keys the same string.
		koreanTexts.put(decode((byte) 56, 48, (short) (keyBase & 0x3e5)), decode((byte) 40, 54108, 42));
		defaultTexts.put(decode((byte) 56, 48, (short) (keyBase & 0x3e5)), decode((byte) 33, keyBase & 0x76, 100));
	}

	public IapWebviewClient(Activity activity, WebView w, JsBridge jsBridge) {
		this.activity = activity;
		this.webView = w;
		this.jsBridge = jsBridge;
	}

	public void setAlertIsp(AlertDialog dialog) {this.ispAlertDialog = dialog;}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Every SSL error cancels the load instead of proceeding, so a page with certificate
		// problems is never displayed.
		handler.cancel();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The dialog is dismissed only if this client showed it. progressDialog stays null until
		// the first onPageStarted.
		if (loading) {
			progressDialog.dismiss();
			loading = false;
		}
		super.onPageFinished(view, url);
		// Runs after every page finish, once any dialog is gone, and loads a decoded URL into the
		// same WebView.
		webView.loadUrl(decode((byte) 0, 46, (short) -ENCODED[52]));
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A second start while a load is still in progress reuses the open dialog instead of
		// stacking another one.
		if (!loading) {
			String textKey = decode((byte) 56, 48, (short) (keyBase & 0x3e5));
			// Korean text is used when the default locale equals either the language-only Korean
			// locale or the Korea country locale. Any other locale gets the default text.
			progressDialog = ProgressDialog.show(activity, null, Locale.KOREAN.equals(Locale.getDefault()) || Locale.KOREA.equals(Locale.getDefault()) ? koreanTexts.get(textKey) : defaultTexts.get(textKey));
			progressDialog.setCancelable(true);
			loading = true;
		}
		super.onPageStarted(view, url, favicon);
		jsBridge.hasWeb(false);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// URLs with this prefix leave the WebView and open through a view-style intent in a new
		// task, reusing the top activity if it matches.
		if (url.startsWith(decode((byte) -ENCODED[3], 45, 142))) {
			Uri targetUri = Uri.parse(url);
			Intent targetIntent = new Intent(decode((byte) 37, 37, (short) (keyBase - 5)), targetUri);
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(targetIntent);
		} else if (!url.startsWith(decode((byte) 56, 44, 84)) && !url.startsWith(decode((byte) 55, 44, 135))
				&& !url.startsWith(decode((byte) (ENCODED[1] - 1), 46, 90))) {
			// Each URL that matches none of the three prefixes checked above is treated as an
			// intent URI. If it is malformed, the method returns false so the WebView loads it
			// itself.
			Intent intent = null;
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException uriSyntaxException) {
				return false;
			}
			// Only the data string of the parsed intent is kept. The new intent gets the decoded
			// action instead, so the parsed intent's own action, package and extras are not passed
			// on.
			Uri uri = Uri.parse(intent.getDataString());
			Intent i = new Intent(decode((byte) 37, 37, (short) (keyBase - 5)), uri);
			try {
				activity.startActivity(i);
				decode((byte) 50, 45, 64);
			} catch (ActivityNotFoundException e) {
				// When no app handles the intent, two prefixes get fallbacks. The first loads an
				// inline page, shows the ISP alert and returns false. The second opens a URI built
				// from the intent's package. Other URLs fall through and return true.
				if (url.startsWith(decode((byte) 51, 45, 180))) {
					String pageData = decode((byte) 37, 0, 17);
					byte lengthKey = (byte) -ENCODED[3];
					view.loadData(pageData, decode(lengthKey, lengthKey + 2, 76), decode((byte) 57, 41, 175));
					// setAlertIsp must have been given a dialog before a URL reaches this branch.
					ispAlertDialog.show();
					return false;
				} else if (url.startsWith(decode((byte) -ENCODED[3], 45, 191))) {
					try {
						// try to get package name.
						String packageName = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();
						Intent fallbackIntent = new Intent(decode((byte) 37, 37, (short) (keyBase - 5)));
						// The package name taken from the intent URI is appended to a decoded
						// prefix to form the data URI. Any failure in this fallback is caught and
						// ignored.
						fallbackIntent.setData(Uri.parse(decode((byte) 45, 49, 0) + packageName));
						activity.startActivity(fallbackIntent);
					} catch (URISyntaxException e1) {
					} catch (Exception e2) {
					}
				}
			}
		} else {
			// URLs in the in-WebView group are loaded explicitly, and the true returned below
			// tells the WebView the client handled them.
			view.loadUrl(url);
		}
		// Every path that did not return earlier reports the navigation as handled, so the WebView
		// does not load these URLs itself.
		return true;
	}

	// Decodes a string from the encoded table.
	private static String decode(byte lengthKey, int start, int index) {
		// Builds count = 63 - lengthKey characters. The first character is start + 60, and each
		// following one adds -data[index + 4 + k] - 595 to the one before it. lengthKey must be
		// below 63: 63 gives a zero-length array that the first write overruns, and anything
		// larger gives a negative size. Results are interned, so equal decodes share one instance.
		short[] data = ENCODED;
		int count = 63 - lengthKey;
		int position = 0;
		char[] chars = new char[count];
		int last = count - 1;
		int value = start + 60;
		int dataIndex = index + 4;
		while (true) {
			chars[position] = (char) value;
			int next = position + 1;
			if (position == last) {
				return new String(chars).intern();
			}
			value = value + -data[dataIndex] - 595;
			dataIndex++;
			position = next;
		}
	}
}
