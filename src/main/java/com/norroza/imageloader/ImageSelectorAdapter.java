/*
 * Binds one image path to a grid cell: it loads the thumbnail, makes the cell square, opens a
 * full-screen preview when the image is tapped, and toggles selection when the corner marker is
 * tapped. Selection state lives in mSelectedImage, which is shared by all cells. Cells are
 * recycled, so each one is first reset to unselected and then marked again at the end if its path
 * is in that list. Each toggle is capped at ImageSelectorActivity.SELECTED_MAX_IMAGE_NUM and
 * reports the list to the registered listener.
 */
package com.norroza.imageloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.BasePreferences;
import com.app.R;
import com.norroza.utils.CommonAdapter;
import com.norroza.utils.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImageSelectorAdapter extends CommonAdapter<String> {
	public interface ISelectedImage {
		public void onSelectedImages(List<String> mSeletedImages);
	}

	private ISelectedImage mSelectedImageListener;
	/**
	 * Selected paths in tap order; the listener receives this same list object, not a copy.
	 */
	private List<String> mSelectedImage = new LinkedList<String>();

	/**
	 * Side of each square thumbnail, a third of the screen width (1080 px gives 360); 0 sends
	 * convert into the post-layout fallback.
	 */
	private int imageWidht = 0;

	public ImageSelectorAdapter(Context context, List<String> mDatas,
			int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		imageWidht = BasePreferences.getInstance().getScreenWidth() / 3;
	}

	@Override
	public void convert(final ViewHolder helper, final String imagePath) {
		// Reset first because a recycled view may still show the previous path's marker and
		// bitmap.
		helper.setImageResource(R.id.id_item_select,
				R.drawable.picture_unselected);
		helper.setImageBitmap(R.id.id_item_image, null);
		helper.setImageByUrl(R.id.id_item_image, imagePath);
		final ImageView mImageView = (ImageView) helper
				.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper
				.getView(R.id.id_item_select);

		// With no stored screen width, wait until layout so the measured width can be copied into
		// both dimensions.
		if (imageWidht == 0) {
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView
							.getLayoutParams();
					params.width = mImageView.getWidth();
					params.height = mImageView.getWidth();
					mImageView.setLayoutParams(params);
				}
			});
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView
					.getLayoutParams();
			params.width = imageWidht;
			params.height = imageWidht;
		}

		// Clears any dim overlay left from a recycled selected cell; it is applied again at the
		// end if this path is selected.
		mImageView.setColorFilter(null);

		// 打开预览图
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ImageSelectorPreviewActivity.class);
				// Needed so startActivity works when mContext is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("imagePosition",
						helper.getPosition());
				// The cast succeeds only if the adapter's data is an ArrayList; otherwise the
				// failure is ignored and the preview opens without the list.
				try {
					intent.putExtra("listImage",
							(ArrayList<String>) getData());
				} catch (Exception e) {

				}

				mContext.startActivity(intent);
			}
		});

		mSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 已经选择过该图片
				if (mSelectedImage.contains(imagePath)) {
					mSelectedImage.remove(imagePath);
					mSelect.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
				} else
				// 未选择该图片
				{

					// At the cap, with N paths already selected, a further tap adds nothing and
					// only shows the limit toast.
					if (mSelectedImage.size() < ImageSelectorActivity.SELECTED_MAX_IMAGE_NUM) {
						mSelectedImage.add(imagePath);
						mSelect.setImageResource(R.drawable.pictures_selected);
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					} else {
						Toast.makeText(mContext,
								"最多可以选择"
										+ ImageSelectorActivity.SELECTED_MAX_IMAGE_NUM
										+ "张图片", Toast.LENGTH_LONG).show();
					}
				}

				// Fires after every tap, including taps rejected at the cap.
				if (mSelectedImageListener != null) {
					mSelectedImageListener.onSelectedImages(mSelectedImage);
				}
			}
		});

		if (mSelectedImage.contains(imagePath)) {
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}

	/**
	 * Keeps a single listener; a later call replaces the earlier one.
	 */
	public void setSelectedImageListener(ISelectedImage selectedImageListener) {
		this.mSelectedImageListener = selectedImageListener;
	}
}
