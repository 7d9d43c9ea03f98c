/*
 * Bitmap helpers: cutting a centred circle, decoding a file scaled down by a power of two, and
 * drawing a drawable resource into a bitmap.
 */
package com.app.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

	/**
	 * The middle of the bitmap cut to a circle (for avatars).
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The circle's diameter is the shorter side, so nothing is stretched.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix offset = new android.graphics.Matrix();
		// A 200 by 100 picture gives size 100 and an offset of (-50, 0), so the middle 100 columns
		// fill the circle.
		offset.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(offset);
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	/**
	 * The picture file decoded at no less than reqWidth by reqHeight, halving its size while it
	 * stays larger; null when it can't be read.
	 */
	public static Bitmap getBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the dimensions into options; no pixels are loaded yet.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// A 1000 by 800 file with 240 by 240 asked: halving once gives 500 by 400, which still
		// fits; halving twice gives 250 by 200, which is too short, so sample stays 2 and the file
		// decodes at 500 by 400.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// Returns null when the file can't be decoded.
		return BitmapFactory.decodeFile(path, options);
	}

	/** The side, in pixels, a picture is decoded to for a thumbnail. */
	private static final int SMALL_SIZE = 240;

	/**
	 * The picture file decoded small, for a thumbnail.
	 */
	public static Bitmap getSmallBitmap(String path) {
		return getBitmapFromFile(path, SMALL_SIZE, SMALL_SIZE);
	}

	/**
	 * Any drawable resource (a selector too) drawn into a bitmap in its current state.
	 */
	public static Bitmap readDrawableBitmap(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// Drawables without an intrinsic size report -1 and are drawn at SMALL_SIZE instead.
		int width = Math.max(1, drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : SMALL_SIZE);
		int height = Math.max(1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : SMALL_SIZE);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Without bounds the drawable would draw into an empty rectangle and leave the bitmap
		// blank.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
