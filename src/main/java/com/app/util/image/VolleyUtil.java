/*
 * Builds Volley ImageListeners that fill an ImageView, checking the view's tag against the request
 * URL so that a recycled view is not given a stale picture.
 */
package com.app.util.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Listeners that put a loaded picture into an ImageView, but only while the view's tag still
 * names the picture's URL (a recycled row may show another one by then).
 */
public class VolleyUtil {

	public static ImageLoader.ImageListener getImageListener(ImageView view) {
		return getImageListener(view, null, null);
	}

	/**
	 * The same, with defaultImage shown until the picture comes and errorImage when it fails.
	 */
	public static ImageLoader.ImageListener getImageListener(final ImageView view, final Bitmap defaultImage,
			final Bitmap errorImage) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// An untagged view compares as "null" and is left alone. ImageLoader first calls
				// back at once with a null bitmap when the picture isn't cached, which is when the
				// default image is shown.
				if (!isEquals(String.valueOf(view.getTag()), response.getRequestUrl())) {
					return;
				}
				if (response.getBitmap() != null) {
					view.setImageBitmap(response.getBitmap());
				} else if (defaultImage != null) {
					view.setImageBitmap(defaultImage);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The error image is set without the tag check.
				if (errorImage != null) {
					view.setImageBitmap(errorImage);
				}
			}
		};
	}

	/**
	 * Whether a view's tag and a request's URL name the same picture; null names none.
	 */
	public static boolean isEquals(String tagUrl, String responseUrl) {
		return tagUrl != null && tagUrl.equals(responseUrl);
	}
}
