/*
 * Robolectric tests of the profile screen, which is opened with a "user" extra. One user posts two
 * topics and then gives up the session; the screen is shown to that poster either by another
 * logged-in user or by a visitor with no current user. Each check reads the Intent the activity
 * starts next or the latest toast. The checks cover the name header, the topic rows with their
 * praise and comment buttons, the send-message button and the report button.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.model.Topic;
import com.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest extends TestSupport {

	private User poster;

	/** A poster with two topics, then a new session for the test's own user (or none). */
	private void posterWithTopics() throws Exception {
		logIn("大卫");
		poster = BaseApplication.getInstance().getCurrentUser();
		releaseTopic("第一个话题", 39.98f, 116.31f);
		releaseTopic("第二个话题", 39.98f, 116.31f, pictureFile("DCIM", "t2.png"));
		// Emptying the session cookie and clearing the current user means the app no longer acts
		// as the poster, so the poster is then only seen from outside.
		BasePreferences.getInstance().setJsessionCookie("");
		BaseApplication.getInstance().setCurrentUser(null);
	}

	private static UserInfoActivity open(User user) {
		return Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("user", user)).setup().get();
	}

	/**
	 * Builds a fresh row view for the first Topic item whose desc matches, skipping items that are
	 * not topics. It fails the test instead of returning null.
	 */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Topic && text.equals(((Topic) item).getDesc())) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void theProfileShowsTheUserAndTheirTopicsWhichTakePraiseAndOpen() throws Exception {
		posterWithTopics();
		logIn();
		UserInfoActivity activity = open(poster);
		ListView list = (ListView) activity.findViewById(R.id.user_info_list_view);
		// The wait needs at least three adapter items, one more than the two topics posted, before
		// the name header is checked.
		idleUntil(() -> list.getAdapter().getCount() >= 3);
		assertEquals("大卫", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());

		View newest = row(list, "第二个话题");
		// The second topic was posted with a picture, and its row is expected to show the
		// near_topic_expand view.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.near_topic_expand).getVisibility());
		TextView praise = (TextView) newest.findViewById(R.id.near_btn_praise);
		praise.performClick();
		// The count reads "1" right after the click. The next line separately waits for the
		// collectTopic request to reach the backend, which counts calls per API name.
		assertEquals("1", praise.getText().toString());
		idleUntil(() -> standIn.calls("collectTopic") > 0);

		newest.findViewById(R.id.near_btn_comment).performClick();
		Intent topic = shadowOf(activity).getNextStartedActivity();
		assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		// The "from" extra set to "topicComment" marks that the topic screen was opened from the
		// comment button rather than from the row.
		assertEquals("topicComment", topic.getStringExtra("from"));

		activity.findViewById(R.id.btn_send_msg).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageContentActivity.class.getName(), chat.getComponent().getClassName());
		// Only the id is compared, because the extra is read back as a separate User object.
		assertEquals(poster.getId(), ((User) chat.getSerializableExtra("user")).getId());
	}

	@Test
	public void aVisitorLogsInToWriteNoOneWritesToThemselvesAndTheUserIsReported() throws Exception {
		// With no logIn after posterWithTopics, the current user is null, so sending a message
		// leads to LoginActivity.
		posterWithTopics();
		UserInfoActivity activity = open(poster);
		activity.findViewById(R.id.btn_send_msg).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Making the poster the current user turns the profile into the viewer's own, so chatting
		// is refused with a toast.
		BaseApplication.getInstance().setCurrentUser(poster);
		activity.findViewById(R.id.btn_send_msg).performClick();
		assertEquals("亲，无法和自己聊天哟！", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btn_right).performClick();
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		// getLongExtra gives 0 when the extra is absent, so a missing reportUserId would fail
		// against the poster's id.
		assertEquals(poster.getId(), report.getLongExtra("reportUserId", 0));
	}
}
