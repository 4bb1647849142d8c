/*
 * Shows remote thumbnails in ImageViews: a cache hit is set at once, otherwise the default image
 * goes in while a pool thread fetches through ImageUtils.getRemoteResource, caches the bitmap and
 * posts it to the main looper. The cache, pool and handler are static, so every instance shares
 * them.
 */
package com.elrotec.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 리스트 썸네일 이미지 로더.
 * Shows the default image at once, then loads the URL on a worker thread (memory cache first).
 * The bitmap is set on the UI thread only while the view's tag still equals the URL, so a recycled
 * row never gets an old image.
 */
public class ImageLoader {

	private static final int MEMORY_CACHE_COUNT = 100;

	/**
	 * Three threads, so at most three downloads run at once and further requests wait in the
	 * queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** The most recently used thumbnails, shared by every list. */
	private static final Map<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Access order plus this check makes an LRU of at most 100 bitmaps; since get also
			// reorders entries, reads take the lock too.
			return size() > MEMORY_CACHE_COUNT;
		}
	};

	private int defaultImageResId = 0;

	public ImageLoader(Context context) {
	}

	public void setDefaultImage(int resId) {
		this.defaultImageResId = resId;
	}

	public void displayImage(final String url, final ImageView imageView) {
		Bitmap cached = null;
		if (url != null && url.length() > 0) {
			synchronized (memoryCache) {
				cached = memoryCache.get(url);
			}
		}
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		if (defaultImageResId != 0) {
			imageView.setImageResource(defaultImageResId);
		}
		if (url == null || url.length() == 0) {
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageUtils.getRemoteResource(url);
				if (bitmap == null) {
					return;
				}
				synchronized (memoryCache) {
					memoryCache.put(url, bitmap);
				}

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Callers must tag the view with the URL first; otherwise the bitmap is
						// cached but not shown until the next call for that URL hits the cache.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
