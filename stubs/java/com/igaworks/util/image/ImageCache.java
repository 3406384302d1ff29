/*
 * Stand-in for the common library's image cache: bitmaps kept in memory by URL.
 */
package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache extends LruCache<String, Bitmap> {

	public ImageCache() {
		super(32);
	}
}
