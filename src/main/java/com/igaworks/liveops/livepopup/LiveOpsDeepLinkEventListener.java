/*
 * Callback that hands a deep link string to its implementer.
 */
package com.igaworks.liveops.livepopup;

public interface LiveOpsDeepLinkEventListener {
	public void onReceiveDeeplinkData(String deeplink_data);
}
