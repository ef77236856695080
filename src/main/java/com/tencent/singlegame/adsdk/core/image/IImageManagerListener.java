package com.tencent.singlegame.adsdk.core.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

/**
 * Told by ImageManager when an image that loadImage did not have yet has been downloaded.
 */
public interface IImageManagerListener {
	/**
	 * Called from the task ImageManager posted on BussinessHandler, not from loadImage's caller.
	 */
	public void updateImage(String token, String url, SoftReference<Bitmap> bitmap);
}
