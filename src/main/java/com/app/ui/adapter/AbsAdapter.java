/*
 * Keeps a list's rows as its own Vector and answers the count, item and id from it; subclasses
 * build each row's view with mInflater and getItem.
 */
package com.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.Vector;

/**
 * A list adapter over a Vector of rows; subclasses make the rows' views.
 */
public abstract class AbsAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;

	protected Vector<Object> mContent;

	public AbsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setContents(Collection<?> contents) {
		// The Vector is a copy, so later changes to the caller's collection show only after
		// another setContents; null empties the list.
		mContent = contents == null ? null : new Vector<Object>(contents);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContent == null ? 0 : mContent.size();
	}

	@Override
	public Object getItem(int position) {
		return mContent == null ? null : mContent.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
