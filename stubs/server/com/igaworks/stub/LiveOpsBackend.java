/*
 * Stand-in for the LiveOps backend, the push-tracking server and the popup click-tracking server,
 * on http://127.0.0.1. It serves what the app sends: login finds or creates the user of (app key,
 * user id) with a new session; save, updateRegistration, enablePushService, updateAdid and
 * updateConversion store what they get; getPopups answers the popup spaces and revision a run
 * loaded; the collection calls keep rows and getRow, count, batch and save filter them with the
 * client's where operators. It keeps every request so a run can read it back, and serves the files
 * (images, pages) a run puts in it. Error codes are those LiveOpsNetConfiguration names.
 *
 * One backend runs per process, on the port of the system property liveops.backendDomain (which
 * the build sets for the app too), or on a free port whose address it then sets in the properties.
 */
package com.igaworks.stub;

import static com.igaworks.liveops.net.LiveOpsNetConfiguration.CANT_FIND_DOCUMENT;
import static com.igaworks.liveops.net.LiveOpsNetConfiguration.COLLECTION_IS_ALREADY_EXIST;
import static com.igaworks.liveops.net.LiveOpsNetConfiguration.INVALID_APP_KEY;
import static com.igaworks.liveops.net.LiveOpsNetConfiguration.INVALID_MESSAGE;
import static com.igaworks.liveops.net.LiveOpsNetConfiguration.INVALID_SESSION;
import static com.igaworks.liveops.net.LiveOpsNetConfiguration.SUCCESS;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsBackend {

	/** A request the backend got: its path and its body. */
	public static class Request {
		public final String path;
		public final String body;

		Request(String path, String body) {
			this.path = path;
			this.body = body;
		}

		public JSONObject json() throws JSONException {
			return new JSONObject(body);
		}

		public Map<String, String> form() throws IOException {
			Map<String, String> params = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			return params;
		}
	}

	private static LiveOpsBackend running;

	private final HttpServer server;
	private final String base;
	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final List<JSONObject> conversions = new ArrayList<JSONObject>();
	private final Map<String, List<JSONObject>> collections = new HashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Set<String> failingPaths = new HashSet<String>();
	private int popupRevision = 0;
	private JSONArray popupSpaces = new JSONArray();

	public static synchronized LiveOpsBackend start() throws IOException {
		if (running == null)
			running = new LiveOpsBackend();
		return running;
	}

	private LiveOpsBackend() throws IOException {
		String domain = System.getProperty("liveops.backendDomain");
		int port = domain != null && domain.startsWith("http://127.0.0.1:") ? Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1)) : 0;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("liveops.backendDomain", base);
		System.setProperty("liveops.pushTrackingDomain", base);
		System.setProperty("liveops.popupTrackingUrl", base + "/v1/referrallink/noticelink");
		server.createContext("/", exchange -> handle(exchange));
		server.start();
	}

	/** Forgets everything it was sent and loaded. */
	public synchronized void reset() {
		requests.clear();
		users.clear();
		conversions.clear();
		collections.clear();
		files.clear();
		failingPaths.clear();
		popupRevision = 0;
		popupSpaces = new JSONArray();
	}

	public String url(String path) {
		return base + path;
	}

	public synchronized void stop() {
		server.stop(0);
		running = null;
	}

	/** Loads the popup spaces and revision that getPopups answers. */
	public synchronized void setPopups(int revision, JSONArray spaces) {
		popupRevision = revision;
		popupSpaces = spaces;
	}

	/** Serves bytes at a path (GET), e.g. an image or a page. */
	public synchronized void putFile(String path, byte[] content) {
		files.put(path, content);
	}

	/** Makes a path answer HTTP 503 (true) or work again (false). */
	public synchronized void setFailing(String path, boolean failing) {
		if (failing)
			failingPaths.add(path);
		else
			failingPaths.remove(path);
	}

	public synchronized List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request r : requests)
			if (r.path.equals(path))
				found.add(r);
		return found;
	}

	public synchronized JSONObject user(String appKey, String userId) {
		return users.get(appKey + "/" + userId);
	}

	public synchronized List<JSONObject> conversions() {
		return new ArrayList<JSONObject>(conversions);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		byte[] out;
		synchronized (this) {
			requests.add(new Request(path, body));
			if (failingPaths.contains(path)) {
				status = 503;
				out = "unavailable".getBytes("UTF-8");
			} else if (exchange.getRequestMethod().equals("GET")) {
				out = files.get(path);
				if (out == null) {
					status = 404;
					out = "not found".getBytes("UTF-8");
				}
			} else {
				String reply;
				try {
					reply = answer(path, body);
				} catch (JSONException e) {
					reply = code(INVALID_MESSAGE);
				}
				if (reply == null) {
					status = 404;
					reply = "not found";
				}
				out = reply.getBytes("UTF-8");
			}
		}
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private String answer(String path, String body) throws JSONException {
		if (path.equals("/v1/referrallink/noticelink"))
			return "{\"Result\":true}";
		JSONObject req = new JSONObject(body);
		if (path.equals("/v1/Message/PushTrackingComplete")) {
			if (req.optString("ak").equals(""))
				return "{\"ResultCode\":0}";
			return "{\"ResultCode\":1}";
		}
		String appKey = req.optString("appKey");
		if (appKey.equals(""))
			return code(INVALID_APP_KEY);
		if (path.equals("/v1/users/login"))
			return login(appKey, req);
		if (path.equals("/v1/users/updateConversion")) {
			conversions.add(req);
			return code(SUCCESS);
		}
		if (path.equals("/v1/users/updateAdid")) {
			int changed = 0;
			for (JSONObject user : users.values()) {
				if (appKey.equals(user.optString("appKey")) && req.optString("old").equals(user.optString("adid"))) {
					user.put("adid", req.getString("new"));
					changed++;
				}
			}
			return code(changed > 0 ? SUCCESS : CANT_FIND_DOCUMENT);
		}
		if (path.equals("/v1/users/getPopups")) {
			JSONObject reply = new JSONObject().put("code", SUCCESS).put("revision", popupRevision);
			if (req.optInt("revision") != popupRevision)
				reply.put("popupSpaces", popupSpaces);
			return reply.toString();
		}
		if (path.equals("/v1/users/save") || path.equals("/v1/users/updateRegistration") || path.equals("/v1/users/enablePushService")) {
			JSONObject user = bySession(appKey, req.optString("sessionId"));
			if (user == null)
				return code(INVALID_SESSION);
			if (path.endsWith("/save")) {
				JSONObject attrs = req.getJSONObject("attrs");
				for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
					String key = keys.next();
					user.put(key, attrs.get(key));
				}
			} else if (path.endsWith("/updateRegistration")) {
				user.put("registrationId", req.getString("registrationId"));
			} else {
				user.put("pushEnabled", req.getBoolean("enable"));
			}
			return code(SUCCESS);
		}
		if (path.startsWith("/v1/collections/"))
			return collection(path.substring("/v1/collections/".length()), appKey, req);
		return null;
	}

	private String login(String appKey, JSONObject req) throws JSONException {
		String userId = req.optString("userId");
		if (userId.equals(""))
			return code(INVALID_MESSAGE);
		JSONObject user = users.get(appKey + "/" + userId);
		if (user == null) {
			user = new JSONObject().put("objectId", UUID.randomUUID().toString()).put("appKey", appKey).put("userId", userId);
			users.put(appKey + "/" + userId, user);
		}
		user.put("sessionId", UUID.randomUUID().toString());
		user.put("adid", req.optString("adid"));
		if (req.has("puid"))
			user.put("puid", req.getString("puid"));
		return new JSONObject().put("code", SUCCESS).put("user", user).toString();
	}

	private JSONObject bySession(String appKey, String sessionId) {
		for (JSONObject user : users.values())
			if (!sessionId.equals("") && appKey.equals(user.optString("appKey")) && sessionId.equals(user.optString("sessionId")))
				return user;
		return null;
	}

	private String collection(String action, String appKey, JSONObject req) throws JSONException {
		String key = appKey + "/" + req.optString("id");
		if (action.equals("create")) {
			if (collections.containsKey(key))
				return code(COLLECTION_IS_ALREADY_EXIST);
			collections.put(key, new ArrayList<JSONObject>());
			return code(SUCCESS);
		}
		List<JSONObject> rows = collections.get(key);
		if (rows == null)
			return code(CANT_FIND_DOCUMENT);
		if (action.equals("remove")) {
			collections.remove(key);
			return code(SUCCESS);
		}
		if (action.equals("createRow")) {
			long now = System.currentTimeMillis();
			JSONObject row = new JSONObject(req.getJSONObject("row").toString());
			row.put("objectId", UUID.randomUUID().toString()).put("createdAt", now).put("updatedAt", now);
			rows.add(row);
			return new JSONObject().put("code", SUCCESS).put("row", row).toString();
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONObject where = req.optJSONObject("where");
		for (JSONObject row : rows)
			if (where == null || matches(row, where))
				found.add(row);
		if (action.equals("count"))
			return new JSONObject().put("code", SUCCESS).put("count", found.size()).toString();
		if (action.equals("batch")) {
			rows.removeAll(found);
			return new JSONObject().put("code", SUCCESS).put("count", found.size()).toString();
		}
		if (action.equals("save")) {
			JSONObject changes = req.getJSONObject("row");
			for (JSONObject row : found) {
				for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
					String col = keys.next();
					row.put(col, changes.get(col));
				}
				row.put("updatedAt", System.currentTimeMillis());
			}
			return new JSONObject().put("code", SUCCESS).put("count", found.size()).toString();
		}
		if (action.equals("getRow")) {
			final String order = req.optString("order");
			if (!order.equals("")) {
				final boolean descending = order.startsWith("-");
				final String col = descending ? order.substring(1) : order;
				Collections.sort(found, (a, b) -> {
					int c = compare(a.opt(col), b.opt(col));
					return descending ? -c : c;
				});
			}
			int skip = Math.min(req.optInt("skip", 0), found.size());
			int limit = req.optInt("limit", 0);
			int end = limit > 0 ? Math.min(found.size(), skip + limit) : found.size();
			return new JSONObject().put("code", SUCCESS).put("rows", new JSONArray(found.subList(skip, end))).toString();
		}
		return null;
	}

	/** Every column of where must hold: a plain value is equality, an object holds operators. */
	static boolean matches(JSONObject row, JSONObject where) throws JSONException {
		for (Iterator<String> cols = where.keys(); cols.hasNext(); ) {
			String col = cols.next();
			Object cond = where.get(col);
			Object value = row.opt(col);
			if (!(cond instanceof JSONObject)) {
				if (value == null || compare(value, cond) != 0)
					return false;
				continue;
			}
			JSONObject ops = (JSONObject) cond;
			for (Iterator<String> names = ops.keys(); names.hasNext(); ) {
				String op = names.next();
				Object arg = ops.get(op);
				boolean ok;
				if (op.equals("$exists"))
					ok = (value != null) == ops.getBoolean(op);
				else if (op.equals("$ne"))
					ok = value == null || compare(value, arg) != 0;
				else if (value == null)
					ok = false;
				else if (op.equals("$regex"))
					ok = Pattern.compile(String.valueOf(arg)).matcher(String.valueOf(value)).find();
				else if (op.equals("$gt"))
					ok = compare(value, arg) > 0;
				else if (op.equals("$gte"))
					ok = compare(value, arg) >= 0;
				else if (op.equals("$lt"))
					ok = compare(value, arg) < 0;
				else if (op.equals("$lte"))
					ok = compare(value, arg) <= 0;
				else
					throw new JSONException("Unknown operator " + op);
				if (!ok)
					return false;
			}
		}
		return true;
	}

	/** Numbers compare by value, anything else by its text; a missing value sorts first. */
	static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static String code(int code) {
		return "{\"code\":" + code + "}";
	}
}
