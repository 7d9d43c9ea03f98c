/*
 * Opens the picture preview with three local pictures and a start position of 1. It checks that
 * the pager starts on that item and that the title counter follows the page. The counter is
 * one-based over the list size, so item 1 reads "2/3" and item 2 reads "3/3".
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.app.R;
import com.app.TestSupport;
import com.app.model.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest extends TestSupport {

	@Test
	public void theTopicsPicturesShowPageByPageFromTheOneTapped() throws Exception {
		ArrayList<Image> images = new ArrayList<Image>();
		for (String name : new String[] { "p1.png", "p2.png", "p3.png" }) {
			Image image = new Image();
			image.setImageUrl(pictureFile("Pictures", name));
			// Thumbnail and full picture share one local file, so each picture needs only one
			// file.
			image.setThumbnailUrl(image.getImageUrl());
			images.add(image);
		}
		Intent intent = new Intent().putExtra("listImage", images).putExtra("imagePosition", 1);
		ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		TextView title = (TextView) activity.findViewById(R.id.title_name);

		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", title.getText().toString());
		pager.setCurrentItem(2);
		assertEquals("3/3", title.getText().toString());
	}
}
