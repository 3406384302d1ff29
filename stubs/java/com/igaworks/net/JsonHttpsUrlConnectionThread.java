/*
 * Stand-in for the common library's JSON request thread: POSTs the JSON text to the URL and hands
 * the reply, or null on failure, to the listener. The transport is LiveOps' own.
 */
package com.igaworks.net;

import android.content.Context;

import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.net.HttpUrlConnectionForLiveOps;

public class JsonHttpsUrlConnectionThread extends Thread {

	private final String url;
	private final String json;
	private final HttpCallbackListener listener;

	public JsonHttpsUrlConnectionThread(Context context, int method, String url, String json, HttpCallbackListener listener, boolean isEncode, boolean retry) {
		this.url = url;
		this.json = json;
		this.listener = listener;
	}

	@Override
	public void run() {
		String response = null;
		try {
			response = HttpUrlConnectionForLiveOps.post(url, json, "application/json; charset=UTF-8");
		} catch (Exception e) {
			response = null;
		}
		if (listener != null)
			listener.callback(response);
	}
}
