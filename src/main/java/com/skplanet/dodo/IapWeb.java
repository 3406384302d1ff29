/*
 * The payment screen that IapClient starts. It takes the request and the result receiver from its
 * intent (by type, since their extra keys are not plain), shows the payment page in a WebView
 * wired to the JsBridge, the card-app alert and the result receiver, keeps T-money bound while it
 * lives, and asks before cancelling on the back key. The page's result finishes it.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.WebView;

import com.skplanet.payplanet.dodo.util.IapRequest;
import com.skplanet.payplanet.dodo.webview.IapWebViewManager;
import com.skplanet.payplanet.dodo.webview.IspDialogHelper;
import com.skplanet.payplanet.iap.client.PayplanetContext;
import com.skplanet.payplanet.iap.external.tmoney.TmoneyWrapper;

public class IapWeb extends Activity {

	private IapRequest request;
	private IapWebViewManager webViewManager;
	private IspDialogHelper ispDialogHelper;
	private TmoneyWrapper tmoneyWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ResultReceiver resultReceiver = null;
		Bundle extras = getIntent().getExtras();
		for (String key : extras.keySet()) {
			Object extra = extras.get(key);
			if (extra instanceof IapRequest) {
				request = (IapRequest) extra;
			} else if (extra instanceof ResultReceiver) {
				resultReceiver = (ResultReceiver) extra;
			}
		}

		webViewManager = new IapWebViewManager(this);
		webViewManager.setupScreen();
		setContentView(webViewManager.getMainContainer());
		// The request id serves as the payment id the card-app alert reports.
		ispDialogHelper = new IspDialogHelper(this, webViewManager.getJsbridge(), request.getUid());
		webViewManager.setupBrowser(this, ispDialogHelper.getIspAlertDialog());
		webViewManager.getIapWebHandler().setResultReceiver(resultReceiver);

		tmoneyWrapper = new TmoneyWrapper(this, webViewManager.getIapWebHandler());
		tmoneyWrapper.bindInteract();

		// The page gets the request's parameter text, encoded, as its query.
		getWebView().loadUrl(PayplanetContext.getInstance().getPaymentUrl() + "?" + Uri.encode(request.getParam()));
	}

	public IapRequest getRequest() {
		return request;
	}

	public WebView getWebView() {
		return webViewManager.getWebview();
	}

	public TmoneyWrapper getTmoneyWrapper() {
		return tmoneyWrapper;
	}

	@Override
	public void onBackPressed() {
		ispDialogHelper.getPaymentCancelDialog().show();
	}

	@Override
	protected void onDestroy() {
		tmoneyWrapper.unbindInteract();
		super.onDestroy();
	}
}
