package com.tencent.singlegame.adsdk.core.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import com.tencent.singlegame.adsdk.core.BussinessHandler;
import com.tencent.singlegame.adsdk.utils.LogUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one image manager: downloads each ad image once, in the background, and keeps it.
 */
public class ImageManager {
	/**
	 * The context is not used; every caller shares one manager.
	 */
	private static ImageManager sInstance;

	/**
	 * Bitmaps are only added, never removed, so each url downloads once.
	 */
	private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	/** The callers waiting for each url being downloaded, as token and listener. */
	private final Map<String, List<Object[]>> mLoading = new HashMap<String, List<Object[]>>();

	public static synchronized ImageManager from(Context context) {
		if (sInstance == null) {
			sInstance = new ImageManager();
		}
		return sInstance;
	}

	/**
	 * Returns the bitmap when it is already here. Otherwise returns null, downloads it, and then
	 * calls the listener, if any, with the token, the url and the bitmap. An empty or invalid url
	 * gives null and no call.
	 */
	public Bitmap loadImage(final String url, String token, IImageManagerListener listener) {
		// URLUtil.isValidUrl rejects an empty url.
		if (!URLUtil.isValidUrl(url)) {
			return null;
		}
		synchronized (this) {
			Bitmap bitmap = mBitmaps.get(url);
			if (bitmap != null) {
				return bitmap;
			}
			List<Object[]> waiting = mLoading.get(url);
			// A later call for a url still downloading only joins the waiters; only the first call
			// posts the download.
			boolean started = waiting != null;
			if (!started) {
				waiting = new ArrayList<Object[]>();
				mLoading.put(url, waiting);
			}
			// A call with no listener still starts the download and fills the cache.
			if (listener != null) {
				waiting.add(new Object[] { token, listener });
			}
			if (started) {
				return null;
			}
		}
		BussinessHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = download(url);
				List<Object[]> waiting;
				synchronized (ImageManager.this) {
					if (bitmap != null) {
						mBitmaps.put(url, bitmap);
					}
					// The waiters are removed on failure too, so a later loadImage tries again.
					waiting = mLoading.remove(url);
				}
				// On failure no caller is told.
				if (bitmap == null) {
					return;
				}
				// Listeners are called outside the lock, and one that throws does not stop the
				// rest.
				for (Object[] caller : waiting) {
					try {
						((IImageManagerListener) caller[1]).updateImage((String) caller[0], url,
								new SoftReference<Bitmap>(bitmap));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		return null;
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.i("image " + url + " status:" + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			// decodeStream gives null for data that is not an image, which counts as a failed
			// download.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
