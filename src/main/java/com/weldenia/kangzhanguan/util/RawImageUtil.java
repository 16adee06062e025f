package com.weldenia.kangzhanguan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the app's drawables by name.
 */
public class RawImageUtil {

	/**
	 * The drawable of that name, sampled down by powers of two while it stays at least width x
	 * height (a size of 0 or less sets no bound); null when there is no such drawable.
	 */
	public static Bitmap getBitmap(Context context, String name, int width, int height) {
		int id = ResourceUtil.getInstance(context).getDrawableId(name);
		if (id == 0) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), id, opt);
		int sample = 1;
		while ((width > 0 || height > 0)
				&& (width <= 0 || opt.outWidth / (sample * 2) >= width)
				&& (height <= 0 || opt.outHeight / (sample * 2) >= height)) {
			sample *= 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		return BitmapFactory.decodeResource(context.getResources(), id, opt);
	}
}
