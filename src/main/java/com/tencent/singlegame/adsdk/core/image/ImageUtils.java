package com.tencent.singlegame.adsdk.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ImageUtils {

	/**
	 * Draws the drawable into a new bitmap of its intrinsic size, which the caller may recycle.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		// A drawable with no intrinsic size, such as a colour (-1), still gets a 1x1 bitmap;
		// createBitmap rejects sizes of 0 or less.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A new bitmap of the source with its corners rounded by radius pixels; the source is left as
	 * it is.
	 */
	public static Bitmap getRoundBitmap(Bitmap source, int radius) {
		// ARGB_8888, so the pixels outside the rounded corners stay transparent.
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The CLAMP shader puts each source pixel at the same place. A 100x100 source with radius
		// 10 loses a 10-pixel arc at each corner.
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
		return output;
	}
}
