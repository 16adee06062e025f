/*
 * Decodes an image file into a Bitmap scaled down to fit a bounding box, and reports how many
 * bytes a Bitmap's pixels take. Decoding takes two passes: a bounds-only pass reads the size, then
 * a full decode that is subsampled when the image reaches either limit.
 */
package netlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageUtil {
	/**
	 * Default bounding box, used by the short overload and whenever a limit passed in is zero or
	 * negative.
	 */
	public static final int DEFAULT_MAX_WIDTH = 320;
	public static final int DEFAULT_MAX_HEIGHT = 480;

	/**
	 * 从指定的图片路径中获取Bitmap,默认最大范围为 320 * 480
	 * 
	 * @param context
	 *            上下文
	 * @param path
	 *            如图片的实际路径等
	 * @return 返回Bitmap对象
	 */
	public static Bitmap getBitmapFromMedia(Context context, String path) {
		return getBitmapFromMedia(context, path, DEFAULT_MAX_WIDTH,
				DEFAULT_MAX_HEIGHT);
	}

	/**
	 * 从指定的图片路径中获取Bitmap
	 * 
	 * @param context
	 *            上下文
	 * @param pathName
	 *            如图片的实际路径等
	 * @param maxWidth
	 *            图片生成时的最大范围宽度，<=0 则从DEFAULT_MAX_WIDTH获取默认值
	 * @param maxHeight
	 *            图片生成时的最大范围高度，<=0 则从DEFAULT_MAX_HEIGHT获取默认值
	 * @return 返回Bitmap对象
	 */
	public static Bitmap getBitmapFromMedia(Context context,
			String pathName, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		try {
			// 解析尺寸
			opt.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in. The flag is
			// cleared before the real decode reuses opt.
			BitmapFactory.decodeFile(pathName, opt);
			opt.inJustDecodeBounds = false;
			int outputWidth = opt.outWidth;
			int outputHeight = opt.outHeight;
			Log.e("ImageUtil", "&&&&&&&&pathName = " + pathName + " outputHeight = "+outputHeight);


			// Non-positive limits fall back to the defaults, which also keeps the divisors below
			// nonzero.
			if (maxWidth <= 0) {
				maxWidth = DEFAULT_MAX_WIDTH;
			}
			if (maxHeight <= 0) {
				maxHeight = DEFAULT_MAX_HEIGHT;
			}
			if (outputWidth < maxWidth && outputHeight < maxHeight) {
				bitmap = BitmapFactory.decodeFile(pathName);
			} else {
				// 此处根据宽高大小，得出最适合的尺寸值
				int widthSmapleSize = outputWidth / maxWidth;
				int heightSmapleSize = outputHeight / maxHeight;

				Log.i("ImageUtil", "outputWidth = " + outputWidth
						+ " widthSmapleSize = " + widthSmapleSize);

				Log.i("ImageUtil", "outputHeight = " + outputHeight
						+ " heightSmapleSize = " + heightSmapleSize);
				// The larger ratio wins so that both sides fit. In this branch at least one ratio
				// is 1 or more, so the sample size is never 0. Example: 1280x960 against 320x480
				// gives ratios 4 and 2, so inSampleSize 4 yields about 320x240.
				opt.inSampleSize = (widthSmapleSize >= heightSmapleSize) ? widthSmapleSize
						: heightSmapleSize;
				bitmap = BitmapFactory.decodeFile(pathName, opt);
			}

		} catch (java.lang.OutOfMemoryError ex) {
			// Out of memory or any other failure leaves bitmap null, and null is returned.
			Log.e("tag", ex.getMessage(), ex);
			System.gc();
		} catch (Exception ex) {
			Log.e("tag", ex.getMessage(), ex);
		}
		return bitmap;
	}

	 /**
     * Bitmap 对象占用内存大小，即像素字节总数
     * @param bmp
     * @return 字节数，bmp 为空或已回收时返回 0
     */
    public static int getBitmapByteCount(Bitmap bmp) {
        if(null == bmp || bmp.isRecycled()) {
            return 0;
        }
        
        // Row stride times height. For example, 1280 bytes per row by 320 rows gives 409600.
        return bmp.getRowBytes() * bmp.getHeight();
    }

}
