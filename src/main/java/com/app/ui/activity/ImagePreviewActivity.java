/*
 * Shows a swipeable full-screen gallery of images passed in the launching Intent, with a title
 * like "3/10" tracking the current page. Each page first shows a cached thumbnail (or a
 * placeholder) picked up on a background task, then loads the full image over HTTP through the
 * shared photo-album loader or decodes it from a local file path. The page-change listener keeps
 * currentImage in step with the pager so the download button saves the image on screen to external
 * storage and registers it with the media store. A near-stationary tap on the pager closes the
 * screen, and onDestroy cancels pending loads by LOAD_IMG_TAG.
 */
package com.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.model.Image;
import com.app.ui.BaseActivity;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.image.ImageUtil;
import com.app.util.image.VolleyUtil;
import com.app.util.string.StringUtils;
import com.app.widget.BitmapTool;
import com.app.widget.GalleryViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity {

	/** 图片导航Adapter */
	private PicPageAdapter adapter;
	/** 预加载图片 */
	private GalleryViewPager mPager;
	/** 当前点击缩略图位置 */
	private int currentImagePosition = 0;
	/** 大图默认的显示控件的宽度 */
	private int defaultWidth;
	/** 大图默认的显示控件的高度 */
	private int defaultHeight;

	/** 缩略图的宽度 */
	private int thumbnailImageWidth = 0;
	/** 缩略图的高度 */
	private int thumbnailImageHeight = 0;
	/**
	 * When above zero, the thumbnail cache lookup passes this as an extra argument to fetch a
	 * rounded variant.
	 */
	private int roundAdius = 0;

	private List<Image> listImage = new ArrayList<>();
	private TextView title;

	/**
	 * Tag attached to every full-image request so onDestroy can cancel all of them in one call.
	 */
	private static final String LOAD_IMG_TAG = "ImagePreviewActivity";

	/**
	 * Image on the visible page; set in onCreate and on each page selection, and read by the
	 * download button.
	 */
	private Image currentImage = null;
	private int downloadCount = 0;
	/** 按下时的横坐标，用于判断是否为点击 */
	private int lengthCurrent = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_prview_layout);
		if (savedInstanceState != null) onRestoreInstanceState(savedInstanceState);

		TextView btnDownload = (TextView) findViewById(R.id.btn_download);
		btnDownload.setVisibility(View.VISIBLE);
		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when no page is selected or the image has no URL.
				if (currentImage != null) {
					final String imageUrl = currentImage.getImageUrl();
					if (!StringUtils.isEmpty(imageUrl)) {
						showLoadingDialog("正在下载图片...");
						BaseApplication
								.getInstance()
								.getPhotoAlbumImgLoader()
								.get(imageUrl, new ImageLoader.ImageListener() {

									@Override
									public void onErrorResponse(
											VolleyError error) {
										Tools.showToast("图片下载失败");
										dismissLoadingDialog();
									}

									@Override
									public void onResponse(
											ImageLoader.ImageContainer response,
											boolean isImmediate) {
										// A null bitmap leaves the loading dialog up and waits for
										// a later callback from the loader.
										Bitmap bitmap = response.getBitmap();
										if (bitmap != null) {
											dismissLoadingDialog();
											saveImageToGallery(mContext, bitmap);
										}
									}
								});
					}
				}

			}
		});
		title = (TextView) findViewById(R.id.title_name);
		findViewById(R.id.leftButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// The list is copied into listImage, so a missing extra leaves an empty pager rather than
		// a null list.
		@SuppressWarnings("unchecked")
		List<Image> images = (List<Image>) getIntent().getSerializableExtra(
				"listImage");

		if (images != null) {
			listImage.addAll(images);
		}

		currentImagePosition = getIntent().getIntExtra("imagePosition", 0);

		thumbnailImageWidth = getIntent().getIntExtra("imageWidth", 0);
		// Extra keys must match the caller's spelling exactly, including "imageHidth".
		thumbnailImageHeight = getIntent().getIntExtra("imageHidth", 0);
		// These dimension defaults are replaced by screen-based sizes once the first page's
		// thumbnail step finishes.
		defaultWidth = (int) this.getResources().getDimension(
				R.dimen.image_preview_big_img_width);
		defaultHeight = (int) this.getResources().getDimension(
				R.dimen.image_preview_big_img_height);

		mPager = (GalleryViewPager) this.findViewById(R.id.pager);
		adapter = new PicPageAdapter();
		mPager.setAdapter(adapter);
		// The position is set before the change listener is attached, so onPageSelected does not
		// fire for it; the block at the end of onCreate sets the title and currentImage by hand
		// instead.
		mPager.setCurrentItem(currentImagePosition);
		mPager.setOnPageChangeListener(new PicPageChangeListener());
		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int length = (int) event.getX();
				int t = 0;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lengthCurrent = length;
					break;
				case MotionEvent.ACTION_UP:
					// 几乎没有滑动时视为点击，关闭预览
					t = length - lengthCurrent;
					// Only horizontal travel between down and up counts: under 8 px, e.g. down at
					// x=300 and up at x=305, is treated as a tap and closes the preview.
					if (Math.abs(t) < 8) {
						ImagePreviewActivity.this.finish();
					} else {
						lengthCurrent = length;

					}
					break;
				}

				// Returning false lets the pager still receive the events and handle swiping.
				return false;
			}
		});

		// A position beyond the list leaves the title blank and currentImage null, which disables
		// downloading until a page is selected.
		if (listImage != null && listImage.size() > currentImagePosition) {
			currentImage = listImage.get(currentImagePosition);
			title.setText((currentImagePosition + 1) + "/"
					+ adapter.getCount());
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels API tasks and every full-image request tagged LOAD_IMG_TAG so no callback
		// touches views after they are cleared below.
		RequestApiData.getInstance().cancelAllTask();
		BaseApplication.getInstance().getPhotoAlbumImgLoader()
				.cancelAlbumImgLoader(LOAD_IMG_TAG);

		setContentView(R.layout.view_null);

		if (mPager != null) {
			mPager.removeAllViews();
			mPager = null;
		}
		adapter = null;
		title = null;
	}

	private class PicPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the title counter one-based and points the download button at the newly shown
			// image.
			title.setText((position + 1) + "/" + adapter.getCount());
			currentImage = adapter.getItem(position);
		}
	}

	/**
	 * 图片加载回调
	 * 
	 * @param view
	 * @param defaultImage
	 * @param errorImage
	 * @return
	 */
	public ImageLoader.ImageListener getImageListener(final View view,
			final Bitmap defaultImage, final Bitmap errorImage) {
		// Shows the error image on failure, or the loaded bitmap on success, and in both cases
		// hides the image_progress sibling in the view's FrameLayout parent; a parent of another
		// type or a missing spinner is caught and only logged.
		return new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImage != null) {
					setImage(view, errorImage);
				}
				try {
					FrameLayout viewParent = (FrameLayout) view.getParent();
					viewParent.findViewById(R.id.image_progress).setVisibility(
							View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				if (bitmap != null) {
					BitmapTool.addBitmapCache(bitmap);
					// Pages load in parallel, so a bitmap is applied only when its request URL
					// matches the URL stored as the view's tag; a view without a tag takes any
					// result.
					String imageUrlTag = (String) view.getTag();
					if (!StringUtils.isEmpty(imageUrlTag)) {
						if (VolleyUtil.isEquals(imageUrlTag,
								response.getRequestUrl())) {
							setImage(view, bitmap);
						}
					} else {
						setImage(view, bitmap);
					}
					try {
						FrameLayout viewParent = (FrameLayout) view
								.getParent();
						viewParent.findViewById(R.id.image_progress)
								.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Minimum size is raised to the computed full-image size only after a real
					// bitmap arrives.
					view.setMinimumHeight(defaultHeight);
					view.setMinimumWidth(defaultWidth);
				} else if (defaultImage != null) {
					setImage(view, defaultImage);
				}
			}

			// ImageViews take the bitmap as content; any other view gets it as a background
			// drawable.
			private void setImage(View view, Bitmap bmp) {
				if (view instanceof ImageView) {
					((ImageView) view).setImageBitmap(bmp);
				} else {
					view.setBackgroundDrawable(new BitmapDrawable(bmp));
				}
			}

		};
	}

	public class PicPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return listImage != null ? listImage.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public int getItemPosition(Object object) {
			// 这个方法用来显示Item的位置 这里返回重新加载
			return -2;
		}

		@Override
		public void finishUpdate(ViewGroup container) {

		}

		public Image getItem(int position) {
			Image image = null;
			// Returns null for positions at or past the list size.
			if (listImage != null && position < listImage.size()) {
				image = listImage.get(position);
			}
			return image;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {

			// Each page is a fresh inflated layout; the image work runs asynchronously, so the
			// view is added and returned at once with its progress indicator showing.
			View view = View.inflate(mContext, R.layout.image_prview_item, null);
			final ImageView imageView = (ImageView) view
					.findViewById(R.id.image_view);
			final Image image = getItem(position);
			if (imageView != null && image != null) {
				final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView
						.getLayoutParams();

				// The thumbnail cache lookup runs off the UI thread, and the result becomes the
				// placeholder while the full image loads.
				new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(Void... params) {
						final String thumbnailUrl = image.getThumbnailUrl();
						Bitmap thumbnailBitmap = null;
						if (roundAdius > 0) {
							thumbnailBitmap = BaseApplication.getInstance()
									.getPhotoAlbumImgLoader()
									.getBitmapFromCache(thumbnailUrl,
											thumbnailImageWidth,
											thumbnailImageHeight, roundAdius);
						} else {
							thumbnailBitmap = BaseApplication.getInstance()
									.getPhotoAlbumImgLoader()
									.getBitmapFromCache(thumbnailUrl,
											thumbnailImageWidth,
											thumbnailImageHeight);
						}
						if (LogUtils.DEBUG) {
							LogUtils.e("缓存中是否有该图片：" + thumbnailBitmap
									+ ", thumbnailImageWidth "
									+ thumbnailImageWidth
									+ ", thumbnailImageHeight "
									+ thumbnailImageHeight);
						}
						return thumbnailBitmap;
					}

					@Override
					protected void onPostExecute(Bitmap bitmap) {
						Bitmap defaultBitmap;
						// Without a cached thumbnail, a bundled placeholder drawable is decoded
						// and used as both the default and the error image.
						if (bitmap != null) {
							defaultBitmap = bitmap;
							imageView.setImageBitmap(bitmap);
							if (params != null) {
								imageView.setMinimumHeight(thumbnailImageHeight);
								imageView.setMinimumWidth(thumbnailImageWidth);
							}
						} else {
							defaultBitmap = BitmapFactory.decodeResource(
									mContext.getResources(),
									R.drawable.download_image_bg_0);
							imageView.setImageBitmap(defaultBitmap);
							if (params != null) {
								imageView.setMinimumHeight(thumbnailImageHeight);
								imageView.setMinimumWidth(thumbnailImageWidth);
							}
						}

						// Full-image size is the available width rounded down to a multiple of 9
						// in a 9:11 ratio; e.g. 1080 px screen minus 40 px padding gives 1040,
						// 1040/9=115, so 1035 wide by 1265 high.
						int screenWidth = BasePreferences.getInstance()
								.getScreenWidth();
						float padding = getResources().getDimension(
								R.dimen.image_preview_left_right_padding) * 2;
						int imageViewWidth = (int) (screenWidth - padding);
						if (LogUtils.DEBUG) {
							LogUtils.e("screenWidth === " + screenWidth
									+ ", padding " + padding
									+ imageViewWidth);
						}
						if (imageViewWidth > 0) {
							defaultWidth = (imageViewWidth / 9) * 9;
							defaultHeight = (imageViewWidth / 9) * 11;
						}
						if (LogUtils.DEBUG) {
							LogUtils.e("imageViewWidth === "
									+ imageView.getWidth() + "defaultWidth ==== "
									+ defaultWidth + ", defaultHeight ==== "
									+ defaultHeight);
						}
						final String url = image.getImageUrl();
						// The tag must be set before the request starts so the listener can match
						// the response URL against it.
						imageView.setTag(url);
						if (!StringUtils.isEmpty(url)) {
							// Only http and https URLs go through the network loader; any other
							// non-empty value is read as a local file path.
							if (url.startsWith("http://") || url.startsWith("https://")) {
								BaseApplication
										.getInstance()
										.getPhotoAlbumImgLoader()
										.get(url,
												LOAD_IMG_TAG,
												getImageListener(imageView,
														defaultBitmap,
														defaultBitmap),
												defaultWidth, defaultHeight);
							} else {
								try {
									// Decode failures are caught and only logged, leaving the
									// placeholder and spinner on screen.
									Bitmap b = ImageUtil.getBitmapFromFile(url,
											defaultWidth, defaultHeight);
									imageView.setImageBitmap(b);
									try {
										FrameLayout viewParent = (FrameLayout) imageView
												.getParent();
										viewParent
												.findViewById(
														R.id.image_progress)
												.setVisibility(View.GONE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}.execute();
			}
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}

	/**
	 * Writes the bitmap as a full-quality JPEG to a folder named after the app in external
	 * storage, then adds it to the media store and shows the saved path for two seconds.
	 */
	public void saveImageToGallery(Context context, Bitmap bmp) {
		// 首先保存图片
		File appDir = new File(Environment.getExternalStorageDirectory(),
				getString(R.string.app_name));
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		// Named by current time in milliseconds, so saves within the same millisecond overwrite
		// each other.
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);
		// the file is closed whatever happens; a picture not saved is not announced
		try (FileOutputStream fos = new FileOutputStream(file)) {

			// If writing fails, the method toasts and returns before the media store or the
			// success text are touched.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Tools.showToast("图片下载失败");
			return;
		}
		try {
			// A FileNotFoundException here is only logged; the scan broadcast and success text
			// still follow.
			MediaStore.Images.Media.insertImage(context.getContentResolver(),
					file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		// Asks the media scanner to index the new file so gallery apps can list it.
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		final TextView downloadOkText = (TextView) findViewById(R.id.download_ok_text);
		downloadOkText.setText("已下载到(" + file.getAbsolutePath() + ")");
		downloadOkText.setVisibility(View.VISIBLE);
		// The handler is created on the calling thread and hides the notice after 2000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				downloadOkText.setVisibility(View.GONE);

			}
		}, 2000);
	}
}
