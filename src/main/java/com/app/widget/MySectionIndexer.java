/*
 * Answers SectionIndexer queries from a list of PinnedEntity, taking names from mLeftName and row
 * ranges from mMap and mCount.
 */
package com.app.widget;

import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * The sections of a pinned-header list: section i starts at row mMap and has mCount rows.
 */
public class MySectionIndexer implements SectionIndexer {

	private final ArrayList<PinnedEntity> sections;

	public MySectionIndexer(ArrayList<PinnedEntity> sections) {
		// A null list becomes an empty one, so every lookup then returns -1.
		this.sections = sections != null ? sections : new ArrayList<PinnedEntity>();
	}

	@Override
	public Object[] getSections() {
		String[] names = new String[sections.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = sections.get(i).mLeftName;
		}
		return names;
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= sections.size()) {
			return -1;
		}
		return sections.get(section).mMap;
	}

	@Override
	public int getSectionForPosition(int position) {
		// A linear scan over half-open ranges: a section with mMap 5 and mCount 3 owns rows 5, 6
		// and 7, and a row in no range gives -1.
		for (int i = 0; i < sections.size(); i++) {
			PinnedEntity entity = sections.get(i);
			if (position >= entity.mMap && position < entity.mMap + entity.mCount) {
				return i;
			}
		}
		return -1;
	}
}
