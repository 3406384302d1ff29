/*
 * Commands into IapWeb's handler: takeit ends the payment with a result, requestCommand passes a
 * page or T-money message on under its IapWebHandler code.
 */
package com.skplanet.payplanet.dodo.webview.intr;

import android.os.Bundle;

public interface WebCommandListener {
    void takeit(int resultCode, Bundle resultData);

    void requestCommand(int what, String message);
}
