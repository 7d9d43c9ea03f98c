/*
 * Pages through the picture paths passed under KeyConstants.KEY_LISTIMAGE, one decoded image per
 * page, starting at the index given in KeyConstants.KEY_IMAGEPOSITION. The pager adapter inflates
 * and decodes a page when the pager asks for it and removes the page when the pager drops it. A
 * page-change listener keeps the title as the one-based position over the total.
 */
package com.norroza.imageloader;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.R;
import com.app.constants.KeyConstants;
import com.app.ui.BaseActivity;
import com.app.util.image.ImageUtil;

import java.util.ArrayList;

/**
 * The device's pictures ("listImage", paths) page by page, from the one at "imagePosition".
 */
public class ImageSelectorPreviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_prview_layout);
		final ArrayList<String> paths = getIntent().getStringArrayListExtra(KeyConstants.KEY_LISTIMAGE);
		// A missing extra gives an empty pager and a title of 1/0.
		final int count = paths == null ? 0 : paths.size();
		final TextView title = (TextView) findViewById(R.id.title_name);
		findViewById(R.id.leftButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return count;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = View.inflate(mContext, R.layout.image_prview_item, null);
				ImageView image = (ImageView) page.findViewById(R.id.image_view);
				// Decoded to the screen's pixel width and height, on the main thread, as each page
				// is created.
				image.setImageBitmap(ImageUtil.getBitmapFromFile(paths.get(position), image.getResources()
						.getDisplayMetrics().widthPixels, image.getResources().getDisplayMetrics().heightPixels));
				// Hidden at once, because decoding has already finished by the time the page is
				// added.
				page.findViewById(R.id.image_progress).setVisibility(View.GONE);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				title.setText((position + 1) + "/" + count);
			}
		});
		// The title is also set here, because starting at page 0 is no page change for the
		// listener to hear.
		int position = getIntent().getIntExtra(KeyConstants.KEY_IMAGEPOSITION, 0);
		pager.setCurrentItem(position);
		title.setText((position + 1) + "/" + count);
	}
}
