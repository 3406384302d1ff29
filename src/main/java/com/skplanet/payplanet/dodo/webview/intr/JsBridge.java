/*
 * The object the payment page reaches from JavaScript. The page tells when it is ready, ends the
 * payment through onPaymentResult (the cancel and card-app dialogs end it the same way), and asks
 * for the T-money balance or a T-money payment. Everything goes to IapWeb's handler.
 */
package com.skplanet.payplanet.dodo.webview.intr;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.skplanet.dodo.IapWeb;
import com.skplanet.payplanet.dodo.IapClient;
import com.skplanet.payplanet.dodo.IapValidationConstant;
import com.skplanet.payplanet.dodo.webview.IapWebHandler;

public class JsBridge {
    private final IapWeb iapWeb;
    private final WebCommandListener listener;
    /**
     * False from each page start until the page reports itself ready.
     */
    private boolean hasWeb = false;

    public JsBridge(IapWeb iapWeb, WebCommandListener listener) {
        this.iapWeb = iapWeb;
        this.listener = listener;
    }

    @JavascriptInterface
    public void hasWeb(boolean hasWeb) {
        this.hasWeb = hasWeb;
    }

    /**
     * Code "0" is a completed payment and resultJson its receipt; any other code, such as
     * "SYSTEM" for a cancel, ends the payment as an error with resultJson as the message.
     */
    @JavascriptInterface
    public void onPaymentResult(String code, String resultJson) {
        Bundle result = new Bundle();
        result.putString(IapClient.EXTRA_REQUEST_ID, iapWeb.getRequest().getUid());
        result.putString(IapClient.EXTRA_REQUEST_RESCODE, code);
        result.putString(IapClient.EXTRA_REQUEST_RESMSG, resultJson);
        boolean paid = String.valueOf(IapValidationConstant.BUNDLE_CODE_SUCCESS).equals(code);
        listener.takeit(paid ? IapValidationConstant.BUNDLE_CODE_SUCCESS : IapValidationConstant.BUNDLE_CODE_M1, result);
    }

    /**
     * json is the request in JsonConverter's typed form.
     */
    @JavascriptInterface
    public void requestTmoneyBalance(String json) {
        listener.requestCommand(IapWebHandler.MSG_W2T_BALANCE_REQUEST, json);
    }

    @JavascriptInterface
    public void requestTmoneyBilling(String json) {
        listener.requestCommand(IapWebHandler.MSG_W2T_BILLING_REQUEST, json);
    }
}
