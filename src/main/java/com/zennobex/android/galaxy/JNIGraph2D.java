package com.zennobex.android.galaxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class JNIGraph2D {
	private static Bitmap oFontBitmap = null;

	// the bitmap that the engine's text is drawn into, one cell of the given size
	public static void initFontCache(int width, int height) {
		oFontBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	// The smallest side stays at least minSideLength and the pixels at most maxNumOfPixels
	// (-1: no bound); where both can't hold, the pixel bound wins. The size is then rounded
	// up to a power of two up to 8, and to a multiple of 8 above.
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lower = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upper = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int size;
		if (upper < lower || minSideLength == -1) {
			size = lower;
		} else {
			size = upper;
		}
		if (size <= 8) {
			int rounded = 1;
			while (rounded < size) {
				rounded <<= 1;
			}
			return rounded;
		}
		return (size + 7) / 8 * 8;
	}
}
