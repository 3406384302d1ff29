/*
 * Holds the callback through which the plugin hands each request's outcome back to the host app.
 */
package com.skplanet.dodo;

public class IapPlugin {

	/**
	 * Command results arrive on the request worker thread (a cached one at once, on the caller's
	 * thread), payment results on the thread that built the IapClient.
	 */
	public interface RequestCallback {
		void onResponse(IapResponse data);

		void onError(String reqId, String errCode, String errMsg);
	}
}
