/*
 * Extends Volley's ImageLoader with an LruCache that is also reachable directly. A round load
 * travels through the base class under the spare MATRIX scale type, so it gets its own cache key.
 * makeImageRequest then decodes it as CENTER_INSIDE and cuts it to a circle before it is cached. A
 * tagged get passes its tag through the pendingTag field to makeImageRequest, and
 * getBitmapFromCache rebuilds ImageLoader's key to read the cache directly.
 */
package com.app.util.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.LruCache;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

/**
 * Volley's ImageLoader over a memory cache, which can also draw a picture round (avatars), tag its
 * requests so they can be cancelled together, and hand out what it has cached.
 */
public class AppImageLoader extends ImageLoader {

	/** The scale type that marks a round picture in the cache key; loaded as CENTER_INSIDE. */
	private static final ScaleType ROUND = ScaleType.MATRIX;

	private final RequestQueue queue;

	private final LruCache<String, Bitmap> cache;

	/**
	 * Non-null only while the tagged get is running; makeImageRequest copies it onto the request
	 * it builds.
	 */
	private Object pendingTag;

	/**
	 * @param memoryFraction the cache takes 1/memoryFraction of the heap
	 */
	public AppImageLoader(RequestQueue queue, int memoryFraction) {
		// The cache is sized in bytes; a 64 MB heap with memoryFraction 8 gives an 8 MB cache. A
		// memoryFraction of 0 throws ArithmeticException.
		this(queue, new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / memoryFraction)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		});
	}

	private AppImageLoader(RequestQueue queue, final LruCache<String, Bitmap> cache) {
		// Wraps the same LruCache, so pictures that ImageLoader stores are the ones
		// getBitmapFromCache reads.
		super(queue, new ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
		this.queue = queue;
		this.cache = cache;
	}

	/**
	 * Loads the picture, drawn round when round is true.
	 */
	public ImageContainer get(String url, ImageListener listener, int maxWidth, int maxHeight, boolean round) {
		// Passing ROUND rather than a flag keeps round and square loads of the same URL and size
		// under different keys.
		return get(url, listener, maxWidth, maxHeight, round ? ROUND : ScaleType.CENTER_INSIDE);
	}

	/**
	 * Loads the picture with its request tagged, for cancelAlbumImgLoader(tag).
	 */
	public synchronized ImageContainer get(String url, Object tag, ImageListener listener, int maxWidth, int maxHeight) {
		// Synchronized so that two tagged loads can't overwrite each other's tag before the base
		// get builds its request; a request already in flight for the same key is reused and keeps
		// its own tag.
		pendingTag = tag;
		try {
			return get(url, listener, maxWidth, maxHeight);
		} finally {
			// Cleared even on exceptions, so later untagged loads are not tagged.
			pendingTag = null;
		}
	}

	public void cancelAlbumImgLoader(Object tag) {
		queue.cancelAll(tag);
	}

	/**
	 * The cached picture loaded at that size, or null.
	 */
	public Bitmap getBitmapFromCache(String url, int maxWidth, int maxHeight) {
		// Finds only square loads; round ones sit under the ROUND key.
		return cache.get(cacheKey(url, maxWidth, maxHeight, ScaleType.CENTER_INSIDE));
	}

	/**
	 * The cached picture loaded at that size with corners rounded by radius, or null.
	 */
	public Bitmap getBitmapFromCache(String url, int maxWidth, int maxHeight, int radius) {
		Bitmap bitmap = getBitmapFromCache(url, maxWidth, maxHeight);
		if (bitmap == null) {
			return null;
		}
		// The rounded rectangle is painted first, and SRC_IN then keeps the picture's pixels only
		// where that shape was drawn. The result is a new bitmap; the cached one is not changed.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/** The key ImageLoader files a picture under. */
	private static String cacheKey(String url, int maxWidth, int maxHeight, ScaleType scaleType) {
		// Must match the key ImageLoader builds, or direct lookups always miss; for example url
		// "a.png" at 100 by 100 gives "#W100#H100#S" + ordinal + "a.png".
		return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, final ScaleType scaleType,
			final String cacheKey) {
		// Decodes as RGB_565, which has no alpha, so the circle is drawn afterwards into an
		// ARGB_8888 bitmap by getCircleBitmap.
		Request<Bitmap> request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				// The circle is cut before onGetImageSuccess caches it, so later cache hits are
				// already round.
				onGetImageSuccess(cacheKey, scaleType == ROUND ? ImageUtil.getCircleBitmap(response) : response);
			}
		}, maxWidth, maxHeight, scaleType == ROUND ? ScaleType.CENTER_INSIDE : scaleType, Bitmap.Config.RGB_565,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onGetImageError(cacheKey, error);
					}
				});
		request.setTag(pendingTag);
		return request;
	}
}
