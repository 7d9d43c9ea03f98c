/*
 * Lets the pager intercept touches as usual, but treats an IllegalArgumentException thrown while
 * doing so as not intercepting, which leaves the event to the child.
 */
package com.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pages of a picture gallery; a touch the pager can't take (as a page's zoom may cause) is
 * left alone instead of ending the screen.
 */
public class GalleryViewPager extends ViewPager {

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
