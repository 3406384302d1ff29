/*
 * Stand-in for the common library's form request thread: POSTs the parameters URL-encoded and
 * hands the reply, or null on failure, to the listener. The transport is LiveOps' own.
 */
package com.igaworks.net;

import android.content.Context;

import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.net.HttpUrlConnectionForLiveOps;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpsUrlConnectionThread extends Thread {

	private final String url;
	private final HashMap<String, String> params;
	private final HttpCallbackListener listener;

	public HttpsUrlConnectionThread(Context context, int method, String url, HashMap<String, String> params, HttpCallbackListener listener, boolean isEncode, boolean retry) {
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void run() {
		String response = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			response = HttpUrlConnectionForLiveOps.post(url, body.toString(), "application/x-www-form-urlencoded; charset=UTF-8");
		} catch (Exception e) {
			response = null;
		}
		if (listener != null)
			listener.callback(response);
	}
}
