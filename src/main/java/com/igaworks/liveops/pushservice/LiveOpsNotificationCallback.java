/*
 * Set by the app to receive the JSON deep link of a push notification the user opened.
 */
package com.igaworks.liveops.pushservice;

import org.json.JSONObject;

public interface LiveOpsNotificationCallback {

	public void onPushReceived(JSONObject deepLink);
}
