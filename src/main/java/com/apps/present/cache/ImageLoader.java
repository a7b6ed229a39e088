/*
 * Wraps an ImageCache of capacity 20, created lazily by get. get must run first, because
 * getImageDir and loadImage use the cache directly. loadImage tries disk first and falls back to
 * the network.
 */
package com.apps.present.cache;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageLoader {
	// 必需参数
	// 应用程序上下文
	private Context context;

	/**
	 * volatile so that the double-checked creation in get publishes a fully built cache to other
	 * threads.
	 */
	private volatile ImageCache imageCache;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public Bitmap get(CacheEntry entry) {
		if (imageCache == null) {
			synchronized (this) {
				if (imageCache == null) {
					imageCache = new ImageCache(20,context);
				}
			}
		}
		return imageCache.getFromMemory(entry);
	}
	public String getImageDir(){
		return imageCache.imageDir;
	}

	public Bitmap loadImage(CacheEntry entry) {
		Bitmap bitmap = imageCache.loadFromDisk(entry);
		if (bitmap == null) {
			bitmap = imageCache.loadFromNetwork(entry);
		}
		return bitmap;
	}
}
