/*
 * Stand-in for the billing query server (PayplanetContext.getQueryUrl): HTTPS on 127.0.0.1 with
 * the certificate PaymentHost has keytool make. It answers every query "unpaid" and records what
 * it was sent: each query's JSON, and the device information inside it, which PayloadCipher wraps
 * as Base64 of the JSON text.
 */
package com.skplanet.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a free loopback port, which url() reads back; a body that is not JSON gets 400 with no
 * body, and every top-level string field that decodes as Base64 JSON is added to devices.
 */
public final class BillingServer {
	public static final String UNPAID = "{\"result\":\"unpaid\"}";

	public final List<JSONObject> queries = new CopyOnWriteArrayList<>();
	public final List<JSONObject> devices = new CopyOnWriteArrayList<>();
	private final HttpsServer server;

	BillingServer(SSLContext sslContext) throws IOException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			try {
				record(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				byte[] answer = UNPAID.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream body = exchange.getResponseBody()) {
					body.write(answer);
				}
			} catch (JSONException e) {
				exchange.sendResponseHeaders(400, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private void record(JSONObject query) throws JSONException {
		queries.add(query);
		for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
			Object value = query.get(keys.next());
			if (value instanceof String) {
				try {
					devices.add(new JSONObject(new String(Base64.getDecoder().decode((String) value), StandardCharsets.UTF_8)));
				} catch (IllegalArgumentException | JSONException notTheDeviceField) {
				}
			}
		}
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
