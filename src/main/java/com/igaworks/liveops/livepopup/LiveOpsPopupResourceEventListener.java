/*
 * Callback that reports one boolean result for a resource.
 */
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupResourceEventListener {
	public void onReceiveResource(boolean result);
}
