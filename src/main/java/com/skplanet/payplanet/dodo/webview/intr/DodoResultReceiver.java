/*
 * Carries a payment's result from IapWeb back to the request's callback, on the handler of the
 * IapClient that started it. Result code 0 hands the receipt on as the response; any other code
 * ends in onError with the request id, the page's code and its message.
 */
package com.skplanet.payplanet.dodo.webview.intr;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.payplanet.dodo.BytesIapResponse;
import com.skplanet.payplanet.dodo.IapClient;
import com.skplanet.payplanet.dodo.IapValidationConstant;
import com.skplanet.payplanet.dodo.util.IapRequest;

public class DodoResultReceiver extends ResultReceiver {
    /**
     * The callback does not travel in a Parcel, so the receiver keeps the original request.
     */
    private final IapRequest request;

    public DodoResultReceiver(IapRequest request, Handler handler) {
        super(handler);
        this.request = request;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        IapPlugin.RequestCallback callback = request.getCallBack();
        String message = resultData.getString(IapClient.EXTRA_REQUEST_RESMSG);
        if (resultCode == IapValidationConstant.BUNDLE_CODE_SUCCESS) {
            callback.onResponse(new BytesIapResponse(message));
        } else {
            callback.onError(resultData.getString(IapClient.EXTRA_REQUEST_ID), resultData.getString(IapClient.EXTRA_REQUEST_RESCODE), message);
        }
    }
}
