/*
 * Lets the user pick pictures from external storage. onCreate walks the storage tree once into
 * folders, which maps each folder to its picture paths in sorted order, and then shows the folder
 * with the most pictures. chooseFolder lists every folder in a dialog and shows the one tapped.
 * Each showFolder builds a new ImageSelectorAdapter whose selection callback replaces selected,
 * and empties selected, so a choice never spans folders. The done button returns selected to the
 * caller under KeyConstants.KEY_LISTIMAGE.
 */
package com.norroza.imageloader;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.R;
import com.app.constants.KeyConstants;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.image.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pictures on the device, grouped by folder: a grid of one folder's pictures (the one with the
 * most at first), a chooser of folders, and done, which answers the chosen paths (at most
 * SELECTED_MAX_IMAGE_NUM) under "listImage".
 */
public class ImageSelectorActivity extends BaseActivity {

	/** How many pictures may be chosen; set from the extra "selectMaxNum". */
	public static int SELECTED_MAX_IMAGE_NUM = 9;

	/** How deep below the storage root folders are searched for pictures. */
	private static final int MAX_DEPTH = 4;

	/**
	 * Keys are in the order the walk met them, which is the order the chooser lists them; a folder
	 * becomes a key only when it holds at least one picture.
	 */
	private final Map<File, List<String>> folders = new LinkedHashMap<File, List<String>>();

	/**
	 * Paths chosen in the folder on screen; each selection callback replaces them, and a change of
	 * folder empties them.
	 */
	private final ArrayList<String> selected = new ArrayList<String>();

	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_selector_layout);
		// Each onCreate overwrites the shared static, with 9 when the intent lacks the extra.
		SELECTED_MAX_IMAGE_NUM = getIntent().getIntExtra(KeyConstants.KEY_SELECTMAXNUM, 9);
		ActionBarFragment actionBar = (ActionBarFragment) getSupportFragmentManager().findFragmentById(
				R.id.image_selector_action_bar_fragment);
		actionBar.setTitleName("选择图片");
		actionBar.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		actionBar.setRightBtnName("完成", new ActionBarFragment.IActionBarRightBtnOnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK, new Intent().putStringArrayListExtra(KeyConstants.KEY_LISTIMAGE, selected));
				finish();
			}
		});
		gridView = (GridView) findViewById(R.id.id_gridView);
		// The walk starts at depth 0 at the storage root, so folders down to four levels below it
		// are entered.
		findPictures(Environment.getExternalStorageDirectory(), 0);
		File biggest = null;
		for (Map.Entry<File, List<String>> folder : folders.entrySet()) {
			// The strict comparison keeps the first of several equally large folders. biggest
			// stays null when no picture was found, and showFolder then shows an empty grid.
			if (biggest == null || folder.getValue().size() > folders.get(biggest).size()) {
				biggest = folder.getKey();
			}
		}
		((TextView) findViewById(R.id.id_choose_dir)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseFolder();
			}
		});
		showFolder(biggest);
	}

	private void findPictures(File dir, int depth) {
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that cannot be listed, which ends this branch.
		if (files == null) {
			return;
		}
		// Sorting makes the order of folders and pictures follow file names rather than the file
		// system's listing order.
		Arrays.sort(files);
		for (File file : files) {
			// Lowercased, so the extension test below also matches names such as .JPG.
			String name = file.getName().toLowerCase();
			// Hidden folders, whose names start with a dot, and folders at MAX_DEPTH are not
			// entered.
			if (file.isDirectory() && depth < MAX_DEPTH && !name.startsWith(".")) {
				findPictures(file, depth + 1);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				List<String> pictures = folders.get(dir);
				if (pictures == null) {
					pictures = new ArrayList<String>();
					folders.put(dir, pictures);
				}
				pictures.add(file.getPath());
			}
		}
	}

	private void showFolder(File folder) {
		// A null folder gives an empty list, so the name, the count and the grid still update.
		List<String> pictures = folder == null ? new ArrayList<String>() : folders.get(folder);
		((TextView) findViewById(R.id.id_choose_dir)).setText(folder == null ? "" : folder.getName());
		((TextView) findViewById(R.id.id_total_count)).setText(pictures.size() + "张");
		ImageSelectorAdapter adapter = new ImageSelectorAdapter(this, pictures, R.layout.grid_item);
		adapter.setSelectedImageListener(new ImageSelectorAdapter.ISelectedImage() {
			@Override
			public void onSelectedImages(List<String> images) {
				selected.clear();
				selected.addAll(images);
			}
		});
		// Emptied after the adapter is built, so a newly shown folder starts with nothing chosen;
		// done then returns an empty list unless the user picks again.
		selected.clear();
		gridView.setAdapter(adapter);
	}

	private void chooseFolder() {
		// A snapshot of the keys in map order, so positions in the dialog match getItem.
		final List<File> list = new ArrayList<File>(folders.keySet());
		View view = getLayoutInflater().inflate(R.layout.list_dir, null);
		ListView listView = (ListView) view.findViewById(R.id.id_list_dir);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public File getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.list_dir_item, parent, false);
				// Every key in folders has at least one picture, so pictures.get(0) always exists;
				// that first picture is the folder's cover.
				List<String> pictures = folders.get(getItem(position));
				((TextView) row.findViewById(R.id.id_dir_item_name)).setText(getItem(position).getName());
				((TextView) row.findViewById(R.id.id_dir_item_count)).setText(pictures.size() + "张");
				((ImageView) row.findViewById(R.id.id_dir_item_image)).setImageBitmap(
						ImageUtil.getSmallBitmap(pictures.get(0)));
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A recycled row gets a new listener at each bind, so the captured
						// position is always the row's current one.
						showFolder(getItem(position));
						dialog.dismiss();
					}
				});
				return row;
			}
		});
		dialog.show();
	}
}
