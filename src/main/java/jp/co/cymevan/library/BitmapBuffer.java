/*
 * Holds a bitmap whose texture size is its content size rounded up to a power of two. The
 * constructors draw a string, optionally with a one-pixel shadow, into a new ARGB_8888 bitmap.
 * loadFrom copies a bitmap into a padded one whose pixel format depends on mode and size, while
 * adoptBitmap keeps the given bitmap itself. release recycles the held bitmap and clears the
 * raw-data fields.
 */
package jp.co.cymevan.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

public final class BitmapBuffer {
	public int width;
	public int height;
	public int textureWidth;
	public int textureHeight;
	public int offsetX = 0;
	public int mode = 0;
	public int offsetY = 0;
	public Bitmap bitmap;
	public int dataSize;
	public int flags;
	public byte[] pixelData;
	public int lastValue;

	public BitmapBuffer(String string, Paint paint) {
		// Width is the text advance and height is descent minus the negative ascent, both
		// truncated; drawing at y = -ascent puts the top of the line at row 0.
		width = (int) paint.measureText(string);
		height = (int) (paint.descent() - paint.ascent());
		textureWidth = roundUpPow2(width);
		textureHeight = roundUpPow2(height);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(string, 0, (int) -paint.ascent(), paint);
	}

	public BitmapBuffer(String string, Paint paint, int textColor, int shadowColor) {
		// The extra pixel in each direction makes room for the shadow, which is drawn one pixel
		// right and down.
		width = (int) paint.measureText(string) + 1;
		height = (int) (paint.descent() - paint.ascent()) + 1;
		textureWidth = roundUpPow2(width);
		textureHeight = roundUpPow2(height);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The shadow is drawn first so the text covers it, and the caller's paint is left set to
		// textColor.
		paint.setColor(shadowColor);
		canvas.drawText(string, 1, (int) -paint.ascent() + 1, paint);
		paint.setColor(textColor);
		canvas.drawText(string, 0, (int) -paint.ascent(), paint);
	}

	public BitmapBuffer() {

	}

	public final void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		dataSize = 0;
		flags = 0;
		pixelData = null;
	}

	/**
	 * Doubles from 16 until it reaches i or the 2048 cap: 100 gives 128, 5 gives 16, and 3000
	 * gives 2048, which is smaller than i.
	 */
	public static int roundUpPow2(int i) {
		int p = 16;
		while ((p < i) && (p < 2048)) {
			p = p << 1;
		}
		return p;
	}

	public final void loadFrom(Bitmap bmp) {
		width = bmp.getWidth();
		height = bmp.getHeight();
		textureWidth = roundUpPow2(width);
		textureHeight = roundUpPow2(height);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		Bitmap.Config format;
		if (mode == 1) {
			if (Build.VERSION.SDK_INT < 14) {
				format = Bitmap.Config.ARGB_4444;
			} else {
				format = Bitmap.Config.ARGB_8888;
			}
		} else {
			// Large textures use ARGB_4444: 1024x512 and 512x1024 or larger qualify, while 512x512
			// stays ARGB_8888.
			if ((textureWidth >= 2048) && (textureHeight >= 1024)) {
				format = Bitmap.Config.ARGB_4444;
			} else if ((textureWidth >= 1024) && (textureHeight >= 512) || (textureWidth >= 512)
					&& (textureHeight >= 1024)) {
				format = Bitmap.Config.ARGB_4444;
			} else {
				if ((textureWidth >= 512) && (textureHeight >= 512)) {
					;
				}
				format = Bitmap.Config.ARGB_8888;
			}
		}

		bitmap = Bitmap.createBitmap(textureWidth, textureHeight, format);
		new Canvas(bitmap).drawBitmap(bmp, 0.0f, 0.0f, null);
	}

	/**
	 * Keeps the bitmap itself without resizing it, so a later release recycles the caller's
	 * bitmap, while textureWidth and textureHeight still report the rounded sizes.
	 */
	public final void adoptBitmap(Bitmap bmp) {
		width = bmp.getWidth();
		height = bmp.getHeight();
		textureWidth = roundUpPow2(width);
		textureHeight = roundUpPow2(height);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		bitmap = bmp;
	}
}
