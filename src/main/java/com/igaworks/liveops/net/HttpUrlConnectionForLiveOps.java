/*
 * One LiveOps request on its own thread: POSTs the JSON body to the URL and hands the reply to the
 * callback, or a LiveOpsException when the request fails. By default the callback runs on the main
 * thread; with callbackOnMainThread false it runs on this thread. post is built on
 * HttpURLConnection, so http and https URLs both work.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.liveops.core.LiveOpsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionForLiveOps extends Thread {

	private static final int TIMEOUT_MS = 15000;

	private final String url;
	private final String body;
	private final ILiveOpsHTTPSCallback callback;
	private final boolean callbackOnMainThread;

	public HttpUrlConnectionForLiveOps(Context context, String url, String body, ILiveOpsHTTPSCallback callback) {
		this(context, url, body, callback, true);
	}

	public HttpUrlConnectionForLiveOps(Context context, String url, String body, ILiveOpsHTTPSCallback callback, boolean callbackOnMainThread) {
		this.url = url;
		this.body = body;
		this.callback = callback;
		this.callbackOnMainThread = callbackOnMainThread;
	}

	@Override
	public void run() {
		String response = null;
		Exception error = null;
		try {
			response = post(url, body, "application/json; charset=UTF-8");
		} catch (Exception e) {
			error = new LiveOpsException("Request to " + url + " failed: " + e);
		}
		final String _response = response;
		final Exception _error = error;
		if (callback == null)
			return;
		if (callbackOnMainThread) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.callback(_response, _error);
				}
			});
		} else {
			callback.callback(_response, _error);
		}
	}

	/**
	 * Returns the reply body of a 2xx answer; any other answer or a transport failure throws.
	 */
	public static String post(String url, String body, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int status = conn.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status);

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1)
				buffer.write(chunk, 0, n);
			in.close();
			return buffer.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
