/*
 * Holds weak references to bitmaps in one shared static list, and drops the cleared entries on
 * each add.
 */
package com.app.widget;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps track of the big bitmaps the screens have shown, without keeping them alive.
 */
public class BitmapTool {

	private static final ArrayList<WeakReference<Bitmap>> CACHE = new ArrayList<WeakReference<Bitmap>>();

	public static synchronized void addBitmapCache(Bitmap bitmap) {
		// Walks backwards so that removing an entry does not shift the entries still to be
		// checked.
		for (int i = CACHE.size() - 1; i >= 0; i--) {
			if (CACHE.get(i).get() == null) {
				CACHE.remove(i);
			}
		}
		CACHE.add(new WeakReference<Bitmap>(bitmap));
	}
}
