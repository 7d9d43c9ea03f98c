/*
 * Robolectric test of HomeActivity's second tab, which lists the logged-in user's own topics. A
 * neighbour's comment followed by an UpdateNewTopicCountEvent marks that topic's row. Opening the
 * topic clears the mark again, and the first adapter row opens the private messages. Started
 * screens are read from the application's shadow, not from the activity's.
 */
package com.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.app.BaseApplication;
import com.app.R;
import com.app.TestSupport;
import com.app.listener.UpdateNewTopicCountEvent;
import com.app.model.Image;
import com.app.model.Topic;
import com.app.model.User;
import com.app.ui.activity.HomeActivity;
import com.app.ui.activity.PrivateMsgActivity;
import com.app.ui.activity.TopicDetailActivity;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest extends TestSupport {

	/**
	 * Returns null instead of failing, so it can be polled inside idleUntil while the list is
	 * still loading.
	 */
	private static View row(ListView list, String desc) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Topic && desc.equals(((Topic) item).getDesc())) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	/** Whether the row of that topic shows the new-comments mark. */
	private static boolean marked(ListView list, String desc) {
		View row = row(list, desc);
		// A topic whose row is not present counts as unmarked.
		return row != null && row.findViewById(R.id.my_topic_unread_state).getVisibility() == View.VISIBLE;
	}

	// the tab's fragment starts screens through the application
	@Test
	public void theMyTabListsTheUsersTopicsMarksNewCommentsAndOpensTheMessages() {
		Other neighbour = new Other("邻居");
		logIn("阿强");
		User me = BaseApplication.getInstance().getCurrentUser();
		Image icon = new Image();
		icon.setThumbnailUrl("http://storage.example:8080/files/image/none.png");
		me.setIcon(icon);
		Topic first = releaseTopic("我的第一个话题", 39.98f, 116.31f);
		releaseTopic("我的第二个话题", 39.98f, 116.31f);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((LinearLayout) activity.findViewById(R.id.tabs_rg)).getChildAt(1).findViewById(R.id.tab_rb).performClick();
		ListView list = (ListView) activity.findViewById(R.id.my_list_view);
		idleUntil(() -> row(list, "我的第一个话题") != null && row(list, "我的第二个话题") != null);
		assertEquals(false, marked(list, "我的第一个话题"));

		// the neighbour comments; the poll tells the tab there are new comments
		neighbour.comments(first.getId(), "不错");
		// The count of 1 matches the single comment the neighbour has just written.
		EventBusHelper.getDefault().post(new UpdateNewTopicCountEvent(1));
		idleUntil(() -> marked(list, "我的第一个话题"));
		assertEquals(false, marked(list, "我的第二个话题"));

		// The item is found by id rather than by desc, and the view passed to performItemClick is
		// null, so only the position and id reach the listener.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Topic && ((Topic) item).getId() == first.getId()) {
				list.performItemClick(null, i, 0);
			}
		}
		Intent topic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		// Opening the topic is expected to clear its new-comments mark at once, without another
		// poll.
		assertEquals(false, marked(list, "我的第一个话题"));

		// Adapter position 0 is expected to be the entry that opens PrivateMsgActivity, ahead of
		// the topic rows.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(PrivateMsgActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

}
