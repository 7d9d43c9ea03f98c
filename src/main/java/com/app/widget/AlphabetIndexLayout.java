/*
 * A horizontal layout that places a PinnedHeaderListView beside a vertical index bar. initView
 * must run first, because it attaches the list and creates the bar that the other methods use.
 * setPinnedEntitis builds one tappable entry per section, and a tap asks the MySectionIndexer for
 * the section's first position and selects it in the list.
 */
package com.app.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.app.R;

import java.util.ArrayList;

/**
 * A pinned-header list with an index bar at its right: one entry per section (its right name),
 * and a tap on an entry brings that section to the top of the list.
 */
public class AlphabetIndexLayout extends LinearLayout {

	private PinnedHeaderListView listView;

	private LinearLayout indexBar;

	/**
	 * May be set after the entries are built, because each tap reads it at that moment.
	 */
	private MySectionIndexer indexer;

	public AlphabetIndexLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Places the list's layout and the index bar beside it.
	 */
	public void initView(Activity activity, LinearLayout listLayout, PinnedHeaderListView list) {
		listView = list;
		// Zero width with weight 1 makes the list take all the width the bar leaves.
		addView(listLayout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		indexBar = new LinearLayout(activity);
		indexBar.setOrientation(VERTICAL);
		indexBar.setGravity(Gravity.CENTER);
		// room at the sides, so that a glyph of the widest entry is not cut at the screen's edge
		int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		indexBar.setPadding(side, 0, side, 0);
		addView(indexBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setPinnedEntitis(ArrayList<PinnedEntity> entities) {
		// Clears the old entries, so calling this again replaces the bar instead of adding to it.
		indexBar.removeAllViews();
		if (entities == null) {
			return;
		}
		for (int i = 0; i < entities.size(); i++) {
			// The entry's position in the list is the section number passed to the indexer.
			final int section = i;
			TextView letter = new TextView(getContext());
			letter.setText(entities.get(i).mRightName);
			letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alphabet_size));
			letter.setTextColor(getResources().getColor(R.color.city_item_title_color));
			letter.setGravity(Gravity.CENTER);
			letter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap before setMySectionIndexer does nothing.
					if (indexer != null) {
						listView.setSelection(indexer.getPositionForSection(section));
					}
				}
			});
			// Zero height with weight 1 spreads the entries evenly over the bar's height.
			indexBar.addView(letter, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
		}
	}

	public void setMySectionIndexer(MySectionIndexer indexer) {
		this.indexer = indexer;
	}

	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
