/*
 * Drives NearbyNewsListActivity under Robolectric with a lat/lng intent and checks the nearby-news
 * list it loads. A topic's row layout depends on its picture count. Praise needs a login and then
 * adds one. The comment button and an item tap both open NearbyNewsDetailActivity. A recycled row
 * drops a picture it no longer shows, and a failed load shows a retry hint that reloads when
 * tapped. The helpers news and row find topics by picture count and by identity, so the checks
 * hold whatever order the server returns. Each test waits with idleUntil, because the list fills
 * asynchronously.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.R;
import com.app.TestSupport;
import com.app.constants.ConfigConstants;
import com.app.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyNewsListActivityTest extends TestSupport {

	/**
	 * Floats under "lat" and "lng", shared by all three tests so each asks for the same point and
	 * sees the same topics.
	 */
	private static final Intent NEAR_ZHONGGUANCUN = new Intent().putExtra("lat", 39.9834f).putExtra("lng", 116.3162f);

	/**
	 * Returns the first Topic in adapter order whose image list has exactly the given size, or
	 * null if there is none. The instanceof check skips entries that are not topics.
	 * getListImage() is called on every Topic scanned, so it must be non-null for them.
	 */
	private static Topic news(ListView list, int pictures) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Topic && ((Topic) item).getListImage().size() == pictures) {
				return (Topic) item;
			}
		}
		return null;
	}

	/**
	 * Matches by reference, so the topic must be the very object the adapter holds. Passing null
	 * as convertView inflates a fresh row bound from scratch, not the one on screen. A missing
	 * topic fails the test through the AssertionError.
	 */
	private static View row(ListView list, Topic topic) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == topic) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row");
	}

	@Test
	public void theNewsNearThePlaceShowInThreeShapesAndOpenAndTakePraise() {
		NearbyNewsListActivity activity = Robolectric.buildActivity(NearbyNewsListActivity.class, NEAR_ZHONGGUANCUN).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.nearby_news_list_view);
		// A three-picture topic is used as the sign that the page has arrived, since the asserts
		// below also need topics with zero and one picture.
		idleUntil(() -> news(list, 3) != null);
		// Each shape is checked by an id only it contains: the text view for no pictures, the
		// image layout for one, and the grid layout for three.
		assertNotNull(row(list, news(list, 0)).findViewById(R.id.near_news_text));
		assertNotNull(row(list, news(list, 1)).findViewById(R.id.near_news_image_layout));
		assertNotNull(row(list, news(list, 3)).findViewById(R.id.news_image_layout));

		Topic first = news(list, 0);
		TextView praise = (TextView) row(list, first).findViewById(R.id.near_news_btn_praise);
		// No one is logged in yet, so this tap must start LoginActivity instead of counting.
		praise.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		logIn();
		// The count is read before the second tap, so the check holds whatever the server started
		// from; for example, "4" must become "5".
		long before = Long.parseLong(praise.getText().toString());
		praise.performClick();
		assertEquals(String.valueOf(before + 1), praise.getText().toString());

		row(list, first).findViewById(R.id.near_news_btn_comment).performClick();
		Intent comments = shadowOf(activity).getNextStartedActivity();
		assertEquals(NearbyNewsDetailActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("topicComment", comments.getStringExtra("from"));
		// performItemClick takes a position, so the topic's index is found by identity first. The
		// view argument is null, so the listener has to work from the position alone.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == first) {
				list.performItemClick(null, i, 0);
			}
		}
		// The detail screen gets the whole Topic as a Serializable "topic" extra, compared here by
		// id.
		assertEquals(first.getId(), ((Topic) shadowOf(activity).getNextStartedActivity().getSerializableExtra("topic")).getId());
	}

	@Test
	public void aRowShowsItsOwnSourceAndBoundAgainOnlyItsOwnPicturesAndText() {
		NearbyNewsListActivity activity = Robolectric.buildActivity(NearbyNewsListActivity.class, NEAR_ZHONGGUANCUN).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.nearby_news_list_view);
		idleUntil(() -> news(list, 3) != null);
		Topic topic = news(list, 3);
		View row = row(list, topic);
		// The source line comes from the topic's ext news, not from the topic itself.
		assertEquals(topic.getExtNews().getSource(), ((TextView) row.findViewById(R.id.near_news_source)).getText().toString());
		// shown on the screen, the row loads its three pictures
		((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(row);
		// A non-null tag on the third image view is taken as the sign that its picture has been
		// loaded.
		idleUntil(() -> row.findViewById(R.id.news_img_3).getTag() != null);

		// bound again to a topic of two pictures, the third slot lets go of the old one
		topic.getListImage().remove(2);
		int at = 0;
		while (list.getItemAtPosition(at) != topic) {
			at++;
		}
		// Passing the existing row as convertView takes the recycling path. The third slot's tag
		// must come back null, or the row would still carry the removed picture.
		list.getAdapter().getView(at, row, list);
		assertNull(row.findViewById(R.id.news_img_3).getTag());

		// a plain topic, with no pictures at all, shows its own text
		topic.setListImage(null);
		// With no images and no ext news, the topic falls to the plain shape, which shows desc.
		topic.setExtNews(null);
		topic.setDesc("楼下新开了面包店");
		View plain = row(list, topic);
		assertEquals("楼下新开了面包店", ((TextView) plain.findViewById(R.id.near_news_text)).getText().toString());
	}

	@Test
	public void aFailedLoadShowsTheRetryHintAndATapLoadsAgain() {
		// URL_HOST is a mutable static shared by every test. It is restored in finally even if an
		// assert fails, or later tests would keep using the failing host.
		String host = ConfigConstants.URL_HOST;
		// Every request now fails, which is what makes the retry hint appear.
		ConfigConstants.URL_HOST = "http://127.0.0.1:1/app/api/";
		try {
			NearbyNewsListActivity activity = Robolectric.buildActivity(NearbyNewsListActivity.class, NEAR_ZHONGGUANCUN).setup().get();
			View hint = activity.findViewById(R.id.not_network_hint_layout);
			idleUntil(() -> hint.getVisibility() == View.VISIBLE);
			// The host is restored before the tap, so the retry reaches the working server.
			ConfigConstants.URL_HOST = host;
			hint.performClick();
			ListView list = (ListView) activity.findViewById(R.id.nearby_news_list_view);
			// The tap brings the list back straight away, before the reload has finished, hence
			// the wait after it.
			assertEquals(View.VISIBLE, list.getVisibility());
			idleUntil(() -> news(list, 1) != null);
		} finally {
			ConfigConstants.URL_HOST = host;
		}
	}
}
