/*
 * Draws as an ImageView, but logs and swallows any RuntimeException thrown while drawing, so that
 * frame stays blank instead of crashing.
 */
package com.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.app.util.LogUtils;

/**
 * An ImageView that skips a frame instead of failing when its bitmap has been recycled under it.
 */
public class CannotRecycledImageView extends ImageView {

	public CannotRecycledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			LogUtils.e(e);
		}
	}
}
