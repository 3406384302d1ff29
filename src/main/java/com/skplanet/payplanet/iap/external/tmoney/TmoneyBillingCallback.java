/*
 * Receives T-money service callbacks and turns each one into a javascript: URL that calls
 * onTmoneyBalance or onTmoneyBillingState in the page, handing it to the WebCommandListener as command 101.
 * Bundle data is serialized to JSON, and every string argument is escaped for a single-quoted
 * literal.
 */
package com.skplanet.payplanet.iap.external.tmoney;

import android.os.Bundle;
import android.os.RemoteException;

import com.skplanet.payplanet.dodo.util.JsonConverter;
import com.skplanet.payplanet.dodo.webview.IapWebHandler;
import com.skplanet.payplanet.dodo.webview.intr.WebCommandListener;
import com.tmoney.aidl.ITMoneyBillingServiceCallback;

import java.util.Locale;

/**
 * Callback used for the TMoney service.
 */
public class TmoneyBillingCallback extends ITMoneyBillingServiceCallback.Stub
{
	private WebCommandListener webBridge;
	
	/**
	 * Constructor
	 */
	public TmoneyBillingCallback(WebCommandListener webBridge) 
	{
		this.webBridge = webBridge;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBalance(int status, Bundle data) throws RemoteException 
	{
		String dataString = JsonConverter.convertBundle2Json(data);			
		// For status 0 and JSON {"a":"x'y"}, this yields javascript:onTmoneyBalance(0,
		// '{"a":"x\'y"}');.
		String scriptUrl = String.format(Locale.getDefault(), "javascript:onTmoneyBalance(%d, '%s');", status, escapeJs(dataString));
		webBridge.requestCommand(IapWebHandler.MSG_A2W, scriptUrl);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBillingState(int state, int msgId, int status, int errorCode, String message, Bundle data) throws RemoteException 
	{
		String dataString = JsonConverter.convertBundle2Json(data);			
		// A null message stays null after escaping and is formatted as the literal text null
		// inside quotes.
		String scriptUrl = String.format(Locale.getDefault(), "javascript:onTmoneyBillingState(%d, %d, %d, %d, '%s', '%s');", state, msgId, status, errorCode, escapeJs(message), escapeJs(dataString));
		webBridge.requestCommand(IapWebHandler.MSG_A2W, scriptUrl);
	}

	/**
	 * No setup is needed, so this does nothing.
	 */
	@Override
	public void init() throws RemoteException {
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal.
	 */
	private static String escapeJs(String value)
	{
		if (value == null) {
			return null;
		}
		// Backslashes are replaced first so the backslashes added by later replacements are not
		// doubled; for example, a'b\ becomes a\'b\\.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
