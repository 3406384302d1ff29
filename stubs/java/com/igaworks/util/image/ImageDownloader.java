/*
 * Stand-in for the common library's image downloader: answers from the named cache, or downloads
 * the image on a background thread, and delivers the bitmap (null on failure) on the main thread.
 */
package com.igaworks.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.igaworks.liveops.utils.LiveOpsUtils;

public class ImageDownloader {

	private final String cacheName;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageDownloader(Context context, String cacheName) {
		this.cacheName = cacheName;
	}

	public void download(final String url, ImageView imageView, Bitmap defaultBitmap, Object tag, final ImageDownloadAsyncCallback callback) {
		final Bitmap cached = ImageCacheFactory.getInstance().get(cacheName).get(url);
		if (cached != null) {
			deliver(callback, cached);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(callback, LiveOpsUtils.getBitmapFromURL(url));
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void deliver(final ImageDownloadAsyncCallback callback, final Bitmap bitmap) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(bitmap);
			}
		});
	}
}
