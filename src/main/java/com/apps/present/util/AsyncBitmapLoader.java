/*
 * One object serves both threads: execute writes the bitmap field on the worker, and run reads it
 * after the main-looper post.
 */
package com.apps.present.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.apps.present.AppConfig;
import com.apps.present.cache.CacheEntry;
import com.apps.present.cache.KeyedTask;

/**
 * Queued by Util.fillImage on a cache miss. execute() loads the image on the TaskQueue's worker;
 * run() then puts it into the view on the main thread, unless the view was tagged with another
 * URL meanwhile.
 */
@SuppressWarnings("deprecation")
class AsyncBitmapLoader extends KeyedTask implements Runnable {
	final Util util;
	private final CacheEntry entry;
	private final View view;
	private final String url;
	private final boolean isPic;
	private final Util.fillImageCallBack callBack;
	private Bitmap bitmap;

	AsyncBitmapLoader(Util util, String key, CacheEntry entry, View view, String url, boolean isPic,
			Util.fillImageCallBack callBack) {
		super(key);
		this.util = util;
		this.entry = entry;
		this.view = view;
		this.url = url;
		this.isPic = isPic;
		this.callBack = callBack;
	}

	@Override
	public void execute() {
		bitmap = AppConfig.imageLoader.loadImage(entry);
		// A null load posts nothing, so the view keeps whatever it showed and run never sees a
		// null bitmap.
		if (bitmap != null) {
			new Handler(Looper.getMainLooper()).post(this);
		}
	}

	@Override
	public void run() {
		// The tag acts as the current request. If it no longer equals this URL, the result is
		// dropped rather than overwrite a newer image.
		if (!url.equals(view.getTag())) {
			return;
		}
		if (isPic) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
		if (callBack != null) {
			// Only outWidth and outHeight are set on these options, so the callback gets the
			// decoded bitmap's size, for example 96 and 96 for a 96 by 96 icon.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outWidth = bitmap.getWidth();
			options.outHeight = bitmap.getHeight();
			callBack.callBack(options);
		}
	}
}
