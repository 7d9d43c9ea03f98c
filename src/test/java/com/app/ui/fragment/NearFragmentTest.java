/*
 * Robolectric tests of the nearby feed in HomeActivity. feedAt logs in a poster and waits for the
 * avatar upload, posts topics at a place, then logs in a second user on a device placed there and
 * opens the home screen. The tests page through the feed and open its rows, buttons and news. They
 * also check that a visitor's praise is applied at login and only once, and that moving to a place
 * with no topics leaves an offer row that opens ReleaseTopicActivity.
 */
package com.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.api.RequestApiData;
import com.app.listener.EventUpdateAddress;
import com.app.model.Address;
import com.app.model.Topic;
import com.app.model.User;
import com.app.model.request.SetImageRequest;
import com.app.model.response.SetImageResponse;
import com.app.ui.activity.HomeActivity;
import com.app.ui.activity.ImagePreviewActivity;
import com.app.ui.activity.NearByUserListActivity;
import com.app.ui.activity.NearbyNewsDetailActivity;
import com.app.ui.activity.NearbyNewsListActivity;
import com.app.ui.activity.ReleaseTopicActivity;
import com.app.ui.activity.TopicDetailActivity;
import com.app.ui.activity.UserInfoActivity;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NearFragmentTest extends TestSupport {

	private static final float LAT = 30.2431f;
	private static final float LNG = 120.1500f;

	private HomeActivity activity;

	private ListView feed;

	/** A poster with an avatar and 1 + more topics at a place; the device there, with a user of its own. */
	private void feedAt(float lat, float lng, int more) throws Exception {
		logIn("湖边人");
		AtomicReference<Object> answer = new AtomicReference<Object>();
		// The avatar answer is awaited before any topic is posted, so the poster's user already
		// carries the icon when the feed shows its topics.
		RequestApiData.getInstance().setImage(new SetImageRequest(pictureFile("DCIM", "face.png")), SetImageResponse.class,
				callback(answer));
		idleUntil(() -> answer.get() != null);
		releaseTopic("断桥看雪", lat, lng, pictureFile("DCIM", "snow.png"));
		for (int i = 0; i < more; i++) {
			// The extra topics are 0.001° of latitude north, about 111 m, well inside the
			// backend's 2000 m limit for near topics.
			releaseTopic("湖边的事 " + i, lat + 0.001f, lng);
		}
		// Emptying the session cookie before the second logIn stops the visitor from reusing the
		// poster's session.
		BasePreferences.getInstance().setJsessionCookie("");
		logIn("游客甲");
		placeDevice(lat, lng);
		// The position is both placed on the device and written to the preferences, so the feed
		// has coordinates whichever source it reads first.
		BasePreferences.getInstance().setLatitude(lat);
		BasePreferences.getInstance().setLongitude(lng);
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		feed = (ListView) activity.findViewById(R.id.near_list_view);
	}

	private Topic topic(String desc) {
		for (int i = 0; i < feed.getCount(); i++) {
			Object item = feed.getItemAtPosition(i);
			if (item instanceof Topic && desc.equals(((Topic) item).getDesc())) {
				return (Topic) item;
			}
		}
		return null;
	}

	/**
	 * Rows are matched by identity with the adapter item, so the item must come from this same
	 * feed.
	 */
	private View row(Object item) {
		for (int i = 0; i < feed.getCount(); i++) {
			if (feed.getItemAtPosition(i) == item) {
				return feed.getAdapter().getView(i, null, feed);
			}
		}
		throw new AssertionError("no row");
	}

	/**
	 * Only category 1, the users' topics, is counted; news items are category 2 and the offer row
	 * is category 0.
	 */
	private int topics() {
		int n = 0;
		for (int i = 0; i < feed.getCount(); i++) {
			Object item = feed.getItemAtPosition(i);
			n += item instanceof Topic && ((Topic) item).getCategoryId() == 1 ? 1 : 0;
		}
		return n;
	}

	private String started() {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theFeedShowsThePlaceItsTopicsByPageTheNearbyUsersAndTheNewsAndItsRowsOpen() throws Exception {
		feedAt(LAT, LNG, 20);
		TextView title = (TextView) activity.findViewById(R.id.title_name);
		// With 20 extra topics there are 21 in all, and the first page is expected to hold 20; the
		// footer click below brings the count to 21.
		idleUntil(() -> "杭州·西湖".equals(title.getText().toString()) && topics() == 20);
		Topic snow = topic("断桥看雪");
		assertNotNull(snow);

		// the next page, from the footer
		feed.getAdapter().getView(feed.getCount() - 1, null, feed).performClick();
		idleUntil(() -> topics() == 21);

		// the nearby users strip heads the feed, below the pull-to-refresh header
		View header = feed.getAdapter().getView(1, null, feed);
		assertEquals(View.VISIBLE, header.getVisibility());
		header.findViewById(R.id.to_nearby_user_list).performClick();
		Intent users = shadowOf(activity).getNextStartedActivity();
		assertEquals(NearByUserListActivity.class.getName(), users.getComponent().getClassName());
		// The nearby-users screen gets the feed's latitude as a float extra, compared here within
		// 0.001.
		assertEquals(LAT, users.getFloatExtra("lat", 0), 0.001f);

		Topic lastNews = null;
		for (int i = 0; i < feed.getCount(); i++) {
			Object item = feed.getItemAtPosition(i);
			// lastNews ends as the last item flagged isLastNews, whose row carries the button to
			// the full news list.
			lastNews = item instanceof Topic && ((Topic) item).isLastNews() ? (Topic) item : lastNews;
		}
		row(lastNews).findViewById(R.id.btn_more_news_list).performClick();
		assertEquals(NearbyNewsListActivity.class.getName(), started());
		for (int i = 0; i < feed.getCount(); i++) {
			if (feed.getItemAtPosition(i) == lastNews) {
				// A click on the news row itself opens the detail screen, while the button inside
				// it opens the list.
				feed.performItemClick(null, i, 0);
			}
		}
		assertEquals(NearbyNewsDetailActivity.class.getName(), started());

		View snowRow = row(snow);
		TextView praise = (TextView) snowRow.findViewById(R.id.near_btn_praise);
		praise.performClick();
		assertEquals("1", praise.getText().toString());
		snowRow.findViewById(R.id.near_btn_comment).performClick();
		Intent comment = shadowOf(activity).getNextStartedActivity();
		assertEquals(TopicDetailActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("topicComment", comment.getStringExtra("from"));
		// topic_img_0 is the first picture of the snow topic, the only topic posted with one.
		snowRow.findViewById(R.id.topic_img_0).performClick();
		assertEquals(ImagePreviewActivity.class.getName(), started());
		snowRow.findViewById(R.id.near_user_head_img).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		// The profile Intent carries the poster, whose nickname is the name given to the first
		// logIn.
		assertEquals("湖边人", ((User) profile.getSerializableExtra("user")).getNickName());
	}

	@Test
	public void aVisitorsPraiseGoesOnAtTheLoginAndNotAtALaterOne() throws Exception {
		// Tianhe in Guangzhou
		feedAt(23.1322f, 113.3254f, 0);
		idleUntil(() -> topics() == 1);
		// With the current user cleared, the praise click has to start LoginActivity instead of
		// praising.
		com.app.BaseApplication.getInstance().setCurrentUser(null);
		TextView praise = (TextView) row(topic("断桥看雪")).findViewById(R.id.near_btn_praise);
		praise.performClick();
		assertEquals(com.app.ui.activity.LoginActivity.class.getName(), started());
		logIn();
		// The pending praise is applied when EventLoginSuccess arrives. The second post below
		// checks that the count does not go to 2.
		EventBusHelper.getDefault().post(new com.app.listener.EventLoginSuccess());
		assertEquals("1", praise.getText().toString());
		// logged out and in again: the praise is not given again
		EventBusHelper.getDefault().post(new com.app.listener.EventLoginSuccess());
		assertEquals("1", praise.getText().toString());
	}

	@Test
	public void aNewPlaceReloadsTheFeedAndAnEmptyOneOffersToRelease() throws Exception {
		// the technology park in Shenzhen
		feedAt(22.5405f, 113.9530f, 0);
		idleUntil(() -> topics() == 1);
		Address chengdu = new Address();
		chengdu.setCity("成都");
		chengdu.setCommunity("春熙路");
		chengdu.setLat(30.6571f);
		chengdu.setLng(104.0817f);
		// The new place is far outside the 2000 m radius from the topics in Shenzhen, so the
		// reloaded feed holds no user topics.
		EventBusHelper.getDefault().post(new EventUpdateAddress(chengdu));
		// feed.getCount() > 0 with no topics means other rows are present, among them the category
		// 0 offer row that is searched for below.
		idleUntil(() -> topics() == 0 && feed.getCount() > 0);
		View offer = null;
		for (int i = 0; i < feed.getCount(); i++) {
			Object item = feed.getItemAtPosition(i);
			if (item instanceof Topic && ((Topic) item).getCategoryId() == 0) {
				offer = row(item).findViewById(R.id.near_guide_text_3);
			}
		}
		offer.performClick();
		assertEquals(ReleaseTopicActivity.class.getName(), started());
	}
}
