/*
 * Draws a separate header view over the list after the rows. The owner calls configureHeaderView
 * with the first visible row. That call looks up the row's section through the indexer, sets the
 * title and lays the header out at an offset, and dispatchDraw then draws it on top.
 */
package com.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list whose current section's header stays pinned at its top, pushed up by the next section's
 * first row as it arrives.
 */
public class PinnedHeaderListView extends ListView {

	private MySectionIndexer indexer;

	private View headerView;

	private TextView headerTitle;

	private boolean headerVisible;

	private int headerTop;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSectionIndexer(MySectionIndexer indexer) {
		this.indexer = indexer;
	}

	public void setPinnedHeaderView(View view, TextView title) {
		headerView = view;
		headerTitle = title;
		requestLayout();
	}

	/**
	 * Places the header for the section of the first visible row.
	 */
	public void configureHeaderView(int firstVisibleItem) {
		if (headerView == null || indexer == null) {
			return;
		}
		int section = indexer.getSectionForPosition(firstVisibleItem);
		// A row in no section hides the header until a later call finds one.
		headerVisible = section >= 0;
		if (!headerVisible) {
			invalidate();
			return;
		}
		headerTitle.setText(String.valueOf(indexer.getSections()[section]));
		headerTop = 0;
		int nextStart = indexer.getPositionForSection(section + 1);
		View first = getChildAt(0);
		// The header slides only when the next section starts at the second visible row and the
		// first row's bottom is above the header's height: a header 40 tall and a first row ending
		// at 25 give a top of -15.
		if (nextStart == firstVisibleItem + 1 && first != null && first.getBottom() < headerView.getHeight()) {
			headerTop = first.getBottom() - headerView.getHeight();
		}
		headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerView.layout(0, headerTop, getWidth(), headerTop + headerView.getMeasuredHeight());
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible && headerView != null) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
