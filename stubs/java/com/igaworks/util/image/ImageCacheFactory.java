/*
 * Stand-in for the common library's cache registry: one ImageCache per name.
 */
package com.igaworks.util.image;

import java.util.HashMap;
import java.util.Map;

public class ImageCacheFactory {

	private static final ImageCacheFactory instance = new ImageCacheFactory();
	private final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

	public static ImageCacheFactory getInstance() {
		return instance;
	}

	public synchronized ImageCache get(String name) {
		ImageCache cache = caches.get(name);
		if (cache == null) {
			cache = new ImageCache();
			caches.put(name, cache);
		}
		return cache;
	}
}
