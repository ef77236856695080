package com.tencent.singlegame.adsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tencent.singlegame.adsdk.core.image.IImageManagerListener;
import com.tencent.singlegame.adsdk.core.image.ImageManager;

import java.lang.ref.SoftReference;

/**
 * An ImageView that can show an image by its url: it keeps its placeholder until ImageManager has
 * the image.
 */
public class AsyncImageView extends ImageView implements IImageManagerListener {
	private String mUrl;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		// Set before loading, so a late answer for an older url is dropped in run().
		mUrl = url;
		// The url is also the token. A cached bitmap comes back at once; otherwise the result is
		// null and updateImage follows later.
		Bitmap bitmap = ImageManager.from(getContext()).loadImage(url, url, this);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}

	@Override
	public void updateImage(String token, final String url, SoftReference<Bitmap> bitmapRef) {
		final Bitmap bitmap = bitmapRef.get();
		if (bitmap != null) {
			// The callback can come off the UI thread; post moves setImageBitmap onto it.
			post(new Runnable() {
				@Override
				public void run() {
					// Only the url asked for last is shown.
					if (url.equals(mUrl)) {
						setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
