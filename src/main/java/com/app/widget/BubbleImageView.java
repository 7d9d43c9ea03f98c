/*
 * Clips an image to a bubble shape whose sizes come from styled attributes, with density-scaled
 * defaults. The constructor reads the sizes once. Each onDraw rebuilds a path from a rounded body
 * and a triangular arrow, clips the canvas to it and lets ImageView draw inside.
 */
package com.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.app.R;

/**
 * A picture clipped to a chat bubble: a rounded rectangle (corner bubble_angle) with an arrow on
 * its left or right side (bubble_arrowLocation), bubble_arrowTop from the top.
 */
public class BubbleImageView extends ImageView {

	/**
	 * Any other arrowLocation value puts the arrow on the right.
	 */
	private static final int LOCATION_LEFT = 0;

	private final float arrowTop;

	private final float arrowWidth;

	private final float arrowHeight;

	private final float arrowOffset;

	private final float angle;

	private final int arrowLocation;

	/**
	 * Reused across draws and reset at the start of each onDraw.
	 */
	private final Path path = new Path();

	public BubbleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleImageView);
		arrowTop = a.getDimension(R.styleable.BubbleImageView_bubble_arrowTop, 12 * density);
		arrowWidth = a.getDimension(R.styleable.BubbleImageView_bubble_arrowWidth, 6 * density);
		arrowHeight = a.getDimension(R.styleable.BubbleImageView_bubble_arrowHeight, 10 * density);
		arrowOffset = a.getDimension(R.styleable.BubbleImageView_bubble_arrowOffset, 0);
		angle = a.getDimension(R.styleable.BubbleImageView_bubble_angle, 6 * density);
		arrowLocation = a.getInt(R.styleable.BubbleImageView_bubble_arrowLocation, LOCATION_LEFT);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		boolean left = arrowLocation == LOCATION_LEFT;
		path.reset();
		// The body gives up arrowWidth on the arrow's side: with an arrowWidth of 12 px and a view
		// 100 px wide, it spans 12 to 100 for a left arrow and 0 to 88 for a right one.
		path.addRoundRect(new RectF(left ? arrowWidth : 0, 0, left ? w : w - arrowWidth, h), angle, angle, Path.Direction.CW);
		// The tip sits halfway down the arrow: at density 2 the defaults give a top of 24 and a
		// height of 20, so the tip is at 34 plus arrowOffset.
		float tip = arrowTop + arrowHeight / 2 + arrowOffset;
		float base = left ? arrowWidth : w - arrowWidth;
		path.moveTo(base, arrowTop + arrowOffset);
		path.lineTo(left ? 0 : w, tip);
		path.lineTo(base, arrowTop + arrowHeight + arrowOffset);
		path.close();
		// save and restore end the clip with this draw, so it does not reach whatever the canvas
		// draws next.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
