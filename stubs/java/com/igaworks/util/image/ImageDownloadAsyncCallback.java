/*
 * Stand-in for the common library's download callback: keeps a downloaded bitmap in its cache and
 * hands it, or null, to onResultCustom.
 */
package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public abstract class ImageDownloadAsyncCallback {

	private final String url;
	private final ImageCache cache;

	public ImageDownloadAsyncCallback(String url, ImageView imageView, ImageCache cache, Object tag) {
		this.url = url;
		this.cache = cache;
	}

	void onResult(Bitmap bitmap) {
		if (bitmap != null && cache != null)
			cache.put(url, bitmap);
		onResultCustom(bitmap);
	}

	public abstract void onResultCustom(Bitmap bitmap);
}
