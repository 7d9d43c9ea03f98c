/*
 * Keeps one platform toast and reuses it on every call. The first makeText builds it on the
 * application context, and each later makeText replaces its text and duration and returns the same
 * instance. A newer message therefore overwrites one that is showing, rather than waiting behind
 * it.
 */
package com.app.widget;

import android.content.Context;

/**
 * One toast for the whole app whose text is replaced, so quick updates don't queue up.
 */
public class Toast {

	private static Toast instance;

	private final android.widget.Toast toast;

	private Toast(Context context) {
		toast = android.widget.Toast.makeText(context.getApplicationContext(), "", android.widget.Toast.LENGTH_SHORT);
	}

	public static Toast makeText(Context context, String text, int duration) {
		if (instance == null) {
			instance = new Toast(context);
		}
		instance.toast.setText(text);
		instance.toast.setDuration(duration);
		return instance;
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public void setText(CharSequence text) {
		toast.setText(text);
	}

	public void show() {
		toast.show();
	}
}
