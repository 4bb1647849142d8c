/*
 * Downloads one image over HttpURLConnection and decodes it into a Bitmap, logging every failure
 * and answering null.
 */
package com.elrotec.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 이미지 관련 유틸.
 */
public class ImageUtils {

	/**
	 * Downloads and decodes the image at url on the calling thread (never the UI thread). Null for
	 * an empty url, a non-200 response, undecodable data or any failure.
	 */
	public static Bitmap getRemoteResource(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}

		HttpURLConnection connection = null;
		InputStream is = null;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			// Bounds the waits: 10 s to connect and 15 s for each read; redirects are followed,
			// though HttpURLConnection does not follow them between http and https.
			connection.setReadTimeout(15000);
			connection.setInstanceFollowRedirects(true);

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.d("getRemoteResource " + url + " responseCode = " + connection.getResponseCode());
				return null;
			}

			is = connection.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
		} catch (Exception e) {
			LogUtil.e(e);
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
		return null;
	}
}
