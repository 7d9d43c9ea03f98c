/*
 * Offers a choice between the camera and a picker, starts the chosen activity for a result, and
 * turns that result into a listener call. A camera result arrives as a bitmap in the extras; it is
 * written as a JPEG to the app's pictures folder and reported with its path. A picker result with
 * one path is reported with a scaled bitmap from ImageUtil, and one with several paths is reported
 * as the list. Every result, used or not, dismisses the dialog.
 */
package com.app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.R;
import com.app.constants.KeyConstants;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.image.ImageUtil;
import com.norroza.imageloader.ImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Asks where a picture comes from: the camera, or the pictures on the device (at most maxCount).
 * One picture is answered with its path and bitmap, several with the list of their paths; with
 * maxCount 0 (the avatar's form) one picture is chosen and always answered the first way.
 */
public class InsertPictureDialog extends DialogFragment {

	/**
	 * Request codes that tell the two results apart in onActivityResult.
	 */
	private static final int REQUEST_CAMERA = 1;

	private static final int REQUEST_LOCAL = 2;

	/**
	 * The most pictures the picker may return; values below 1 still let it return one.
	 */
	private int maxCount;

	private InsertionPictureOnFinishListener listener;

	public interface InsertionPictureOnFinishListener {
		void onAddImageFinish(String imagePath, Bitmap bitmap);

		void onAddImageFinish(ArrayList<String> paths);
	}

	public static InsertPictureDialog newInstance(int maxCount, InsertionPictureOnFinishListener listener) {
		InsertPictureDialog dialog = new InsertPictureDialog();
		dialog.maxCount = maxCount;
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.YouYuanTheme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.insert_picture_dialog_layout, container, false);
		view.findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The plain capture intent names no output file, so the camera returns only a
					// small bitmap in the extras.
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
				} catch (ActivityNotFoundException e) {
					// A device with no camera app gets a toast, and the dialog stays open.
					Tools.showToast(getString(R.string.str_dont_have_camera_app));
				}
			}
		});
		view.findViewById(R.id.local_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ImageSelectorActivity.class);
				// A maxCount of 0 becomes 1, so the avatar form picks exactly one picture.
				intent.putExtra(KeyConstants.KEY_SELECTMAXNUM, Math.max(1, maxCount));
				startActivityForResult(intent, REQUEST_LOCAL);
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, missing data or a missing listener skips straight to the dismiss
		// below.
		if (resultCode == Activity.RESULT_OK && data != null && listener != null) {
			if (requestCode == REQUEST_CAMERA) {
				Bitmap bitmap = data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
				String path = bitmap != null ? save(bitmap) : null;
				if (path != null) {
					listener.onAddImageFinish(path, bitmap);
				} else {
					Tools.showToast(getString(R.string.str_cant_insert_album));
				}
			} else if (requestCode == REQUEST_LOCAL) {
				ArrayList<String> paths = data.getStringArrayListExtra(KeyConstants.KEY_LISTIMAGE);
				// A null or empty list reports nothing.
				if (paths != null && paths.size() == 1) {
					listener.onAddImageFinish(paths.get(0), ImageUtil.getSmallBitmap(paths.get(0)));
				} else if (paths != null && paths.size() > 1) {
					listener.onAddImageFinish(paths);
				}
			}
		}
		// The state-loss-allowing form lets this run after the host has saved its state, as it may
		// when returning from another activity.
		dismissAllowingStateLoss();
	}

	/**
	 * Keeps the camera's picture in the app's pictures folder; its path, or null.
	 */
	private String save(Bitmap bitmap) {
		File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// The name carries the current time in milliseconds, so separate shots get separate files.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		dir.mkdirs();
		// try-with-resources closes the stream even when writing fails; a quality of 90 out of 100
		// trades file size against detail.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getPath();
		} catch (IOException e) {
			LogUtils.e(e);
			return null;
		}
	}
}
