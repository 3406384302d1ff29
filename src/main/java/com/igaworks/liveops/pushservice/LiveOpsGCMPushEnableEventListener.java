/*
 * Told whether enabling or disabling push for the user reached the server.
 */
package com.igaworks.liveops.pushservice;

public interface LiveOpsGCMPushEnableEventListener {

	public void onEnableService(boolean result);
}
