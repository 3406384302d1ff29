/*
 * Stand-in for the payment pages (PayplanetContext.getPaymentUrl): an HTTP server on 127.0.0.1
 * that records the parameter text of each page request and answers with the page's outcome,
 * always unpaid. Robolectric's WebView runs no JavaScript, so the page's script is played here:
 * it fetches the page IapWeb loaded and calls IapWeb's JavaScript bridge the way the page would.
 */
package com.skplanet.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.skplanet.payplanet.dodo.util.JsonConverter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

public final class PaymentPageServer {
	public static final String UNPAID = "UNPAID";

	public final List<String> params = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	PaymentPageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String param = exchange.getRequestURI().getQuery();
			params.add(param);
			JSONObject page = new JSONObject();
			try {
				page.put("code", UNPAID);
				page.put("result", new JSONObject().put("status", "unpaid").put("param", param));
			} catch (org.json.JSONException e) {
				throw new IOException(e);
			}
			byte[] answer = page.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Loads the page the WebView was sent to, with the page-load calls the WebView makes, and the
	 * page reports itself ready. Returns the page's outcome.
	 */
	public JSONObject open(WebView webView) throws Exception {
		String url = shadowOf(webView).getLastLoadedUrl();
		JSONObject page;
		try (InputStream in = new URL(url).openStream()) {
			page = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		call(webView, "hasWeb", true);
		return page;
	}

	/**
	 * The page ends the payment with its outcome, unpaid.
	 */
	public void answer(WebView webView) throws Exception {
		JSONObject page = open(webView);
		call(webView, "onPaymentResult", page.getString("code"), page.getJSONObject("result").toString());
	}

	/**
	 * The page asks for the T-money balance of its payment, sending the request in JsonConverter's
	 * typed form.
	 */
	public void requestTmoneyBalance(WebView webView) throws Exception {
		Bundle request = new Bundle();
		request.putString("param", open(webView).getJSONObject("result").getString("param"));
		call(webView, "requestTmoneyBalance", JsonConverter.convertBundle2TypeJson(request));
	}

	/**
	 * Calls a bridge method by name, as JavaScript does: the bridge is the object the WebView was
	 * given, whatever name it was registered under.
	 */
	private static void call(WebView webView, String name, Object... args) throws Exception {
		Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
		for (Object bridge : bridges.values()) {
			for (Method method : bridge.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length
						&& method.isAnnotationPresent(JavascriptInterface.class)) {
					method.invoke(bridge, args);
					return;
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
