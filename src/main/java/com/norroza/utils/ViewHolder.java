/*
 * Wraps one inflated list row and is stored as the row's tag, so a recycled row passed back to get
 * yields the same holder with its cached views. getView looks each id up once with findViewById
 * and caches the result by id, and the setters return the holder so calls can be chained.
 * setImageByUrl decodes a file in a background task and uses the ImageView's tag to check, when
 * the decode ends, that the view still shows the same path.
 */
package com.norroza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.util.image.ImageUtil;

/**
 * The views of one list row, found once and kept with the row; the position is the row's
 * current one.
 */
public class ViewHolder {

	/** Local pictures are decoded at most this many pixels wide and high. */
	private static final int LOCAL_IMAGE_SIZE = 300;

	private final SparseArray<View> mViews = new SparseArray<View>();

	private final View mConvertView;

	private int mPosition;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is how get finds this holder again from a recycled row.
		mConvertView.setTag(this);
	}

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		ViewHolder holder = convertView == null ? new ViewHolder(context, parent, layoutId)
				: (ViewHolder) convertView.getTag();
		// Set on every get, because a reused row now shows another position.
		holder.mPosition = position;
		return holder;
	}

	public View getConvertView() {
		return mConvertView;
	}

	public int getPosition() {
		return mPosition;
	}

	public View getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return view;
	}

	public ViewHolder setImageResource(int viewId, int resId) {
		((ImageView) getView(viewId)).setImageResource(resId);
		return this;
	}

	public ViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
		((ImageView) getView(viewId)).setImageBitmap(bitmap);
		return this;
	}

	/**
	 * Decodes the local picture in the background and shows it, if the view still shows that path.
	 */
	public ViewHolder setImageByUrl(int viewId, final String path) {
		final ImageView view = (ImageView) getView(viewId);
		// Tagged before the task starts, so a later call for another path on the same view takes
		// over from this one.
		view.setTag(path);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return ImageUtil.getBitmapFromFile(path, LOCAL_IMAGE_SIZE, LOCAL_IMAGE_SIZE);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A reused view carries a newer tag, so a late result for the old path is dropped
				// instead of overwriting the new picture.
				if (bitmap != null && path.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
		return this;
	}
}
