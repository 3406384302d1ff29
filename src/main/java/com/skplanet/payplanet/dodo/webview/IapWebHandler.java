/*
 * Marshals commands and results from a web page onto this handler's thread. requestCommand and
 * takeit only post messages; handleMessage does the work on the handler's thread. Depending on the
 * message, it loads a URL into IapWeb's web view, sends a balance or payment request to the
 * T-money wrapper, or passes a result to the ResultReceiver and finishes IapWeb. setResultReceiver
 * must be called before a result arrives.
 */
package com.skplanet.payplanet.dodo.webview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.skplanet.dodo.IapWeb;
import com.skplanet.payplanet.dodo.util.JsonConverter;
import com.skplanet.payplanet.dodo.webview.intr.WebCommandListener;

public final class IapWebHandler extends Handler implements WebCommandListener {
    private IapWeb iapWeb = null;
    /**
     * While this is null, a MSG_W2R result is dropped and iapWeb is not finished.
     */
    private ResultReceiver resultReceiver = null;
    public static final int MSG_T2W_BILLING_RESPONSE = 312;
    public static final int MSG_W2R = 201;
    public static final int MSG_A2W = 101;
    public static final int MSG_W2T_BILLING_REQUEST = 311;
    public static final int MSG_T2W_BALANCE_RESPONSE = 302;
    public static final int MSG_W2T_BALANCE_REQUEST = 301;

    public IapWebHandler(IapWeb iapWeb) {
        this.iapWeb = iapWeb;
    }

    public final void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    @Override
    public final void takeit(int resultCode, Bundle resultData) {
        // The result code travels in arg1 and the Bundle as message data, so handleMessage can
        // replay both on the handler's thread.
        Message message = this.obtainMessage(MSG_W2R, resultCode, 0);
        message.setData(resultData);
        message.sendToTarget();
    }


    @Override
    public final void handleMessage(Message message) {
        String url = null;
        switch (message.what) {
            case MSG_W2R:
                if (this.resultReceiver != null) {
                    int resultCode = message.arg1;
                    Bundle bundle = message.getData();
                    this.resultReceiver.send(resultCode, bundle);
                    // The screen is finished only after the receiver has been sent the result.
                    this.iapWeb.finish();
                }
                break;
            case MSG_A2W:
                // obj carries the string that requestCommand received for MSG_A2W.
                url = (String) message.obj;
                iapWeb.getWebView().loadUrl(url);
                break;
            case MSG_W2T_BALANCE_REQUEST:
            case MSG_W2T_BILLING_REQUEST:
                // The page's JSON reaches T-money as a Bundle.
                Bundle data = JsonConverter.convertTypeJson2Bundle((String) message.obj);
                try {
                    if (message.what == MSG_W2T_BALANCE_REQUEST) {
                        iapWeb.getTmoneyWrapper().sendTmoneyBalanceRequest(data);
                    } else {
                        iapWeb.getTmoneyWrapper().sendTmoneyPaymentRequest(data);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public final void requestCommand(int what, String message) {
        // Any other code is ignored, so MSG_W2R cannot be posted here; results arrive only through
        // takeit.
        switch (what) {
            case MSG_W2T_BALANCE_REQUEST:
                obtainMessage(MSG_W2T_BALANCE_REQUEST, message).sendToTarget();
                break;
            case MSG_W2T_BILLING_REQUEST:
                obtainMessage(MSG_W2T_BILLING_REQUEST, message).sendToTarget();
                break;
            case MSG_A2W:
                obtainMessage(MSG_A2W, message).sendToTarget();
                break;
        }
    }
}
