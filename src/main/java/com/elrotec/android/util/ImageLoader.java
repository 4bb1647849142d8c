package com.elrotec.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 리스트 썸네일 이미지 로더.
 * Shows the default image at once, then loads the URL on a worker thread: memory cache first,
 * then the file cache in getCacheDir()/images, then the network. The bitmap is set on the UI
 * thread only while the view's tag still equals the URL, so a recycled row never gets an old image.
 * Caches and workers are shared by every instance.
 */
public class ImageLoader {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Memory cache in access order, limited to one eighth of the heap in bitmap bytes; the least
	 * recently used entries go first. (android.util.LruCache needs API 12, the app supports 9.)
	 */
	private static final long MEMORY_CACHE_LIMIT = Runtime.getRuntime().maxMemory() / 8;
	private static final LinkedHashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(32, 0.75f, true);
	private static long memoryCacheSize = 0;

	private final File cacheDir;
	private int defaultImageResId = 0;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	public void setDefaultImage(int resId) {
		this.defaultImageResId = resId;
	}

	public void displayImage(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0) {
			showDefaultImage(imageView);
			return;
		}

		Bitmap cached = getCachedBitmap(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		showDefaultImage(imageView);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				if (bitmap == null) {
					return;
				}

				putCachedBitmap(url, bitmap);

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static synchronized Bitmap getCachedBitmap(String url) {
		return memoryCache.get(url);
	}

	private static synchronized void putCachedBitmap(String url, Bitmap bitmap) {
		Bitmap old = memoryCache.put(url, bitmap);
		if (old != null) {
			memoryCacheSize -= sizeOf(old);
		}
		memoryCacheSize += sizeOf(bitmap);

		Iterator<Map.Entry<String, Bitmap>> iterator = memoryCache.entrySet().iterator();
		while (memoryCacheSize > MEMORY_CACHE_LIMIT && iterator.hasNext()) {
			Map.Entry<String, Bitmap> eldest = iterator.next();
			memoryCacheSize -= sizeOf(eldest.getValue());
			iterator.remove();
		}
	}

	private static synchronized void clearMemoryCache() {
		memoryCache.clear();
		memoryCacheSize = 0;
	}

	private static long sizeOf(Bitmap bitmap) {
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}

	private void showDefaultImage(ImageView imageView) {
		if (defaultImageResId != 0) {
			imageView.setImageResource(defaultImageResId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	/** Worker thread only. Null when the image can be neither read nor downloaded and decoded. */
	private Bitmap loadBitmap(String url) {
		File file = getCacheFile(url);

		try {
			if (file != null && file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					return bitmap;
				}
				file.delete();
			}

			byte[] data = download(url);
			if (data == null) {
				return null;
			}

			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null && file != null) {
				writeCacheFile(file, data);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
			clearMemoryCache();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection connection = null;
		InputStream is = null;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.d("ImageLoader download " + url + " responseCode = " + connection.getResponseCode());
				return null;
			}

			is = connection.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			return os.toByteArray();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Written to a temporary file first, so a half-written file is never read as the image. */
	private static void writeCacheFile(File file, byte[] data) {
		File tmp = new File(file.getPath() + ".tmp");
		FileOutputStream os = null;

		try {
			os = new FileOutputStream(tmp);
			os.write(data);
			os.close();
			os = null;
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (Exception e) {
			LogUtil.e(e);
			tmp.delete();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** The file name is the MD5 of the URL. Null when the cache directory is unusable. */
	private File getCacheFile(String url) {
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			return null;
		}

		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
			return new File(cacheDir, name.toString());
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		}
	}
}
