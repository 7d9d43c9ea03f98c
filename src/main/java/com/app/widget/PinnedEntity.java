/*
 * A plain mutable holder of one section's names and row range, read by MySectionIndexer.
 */
package com.app.widget;

/**
 * One section of a pinned-header list: its names (left, middle, right), its first row (mMap) and
 * its number of rows (mCount).
 */
public class PinnedEntity {

	public String mLeftName;

	public String mMidderName;

	public String mRightName;

	public int mCount;

	public int mMap;
}
