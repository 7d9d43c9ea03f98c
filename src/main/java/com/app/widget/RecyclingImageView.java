/*
 * Clears its drawable whenever the view is detached, before ImageView's own detach handling; a
 * reattached view shows nothing until an image is set again.
 */
package com.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView of a list row that lets go of its picture when it leaves the window, so the
 * picture's memory can be reclaimed.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}
