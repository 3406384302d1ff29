/*
 * The query cache: the response text of each command, keyed by the command's parameter text.
 * QueryCompletionListener stores every answer, IapClient answers a repeated command from it, and
 * a failed query clears it.
 */
package com.skplanet.payplanet.internal.misc;

import com.skplanet.payplanet.dodo.BytesIapResponse;
import com.skplanet.payplanet.dodo.util.IapRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

	/**
	 * Written on the request worker thread and read on the caller's thread.
	 */
	private final Map<String, String> cache = new ConcurrentHashMap<>();

	public boolean checkData(IapRequest request) {
		return cache.containsKey(request.getParam());
	}

	/**
	 * Hands the cached response to the request's callback on the calling thread; false when the
	 * entry was cleared in the meantime.
	 */
	public boolean processDodoRequest(IapRequest request) {
		String content = cache.get(request.getParam());
		if (content == null) {
			return false;
		}
		request.getCallBack().onResponse(new BytesIapResponse(content));
		return true;
	}

	public void processQueryCache(String param, String content) {
		cache.put(param, content);
	}

	public void clearCache() {
		cache.clear();
	}
}
