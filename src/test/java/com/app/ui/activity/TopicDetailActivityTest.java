/*
 * Tests TopicDetailActivity, which shows one topic with its comment list. The screen opens from
 * either a "topicId" or a whole "topic" extra. Topics are released for real with releaseTopic, and
 * the tests switch between users with logIn. They cover praise toggling, replying, deleting one's
 * own comment, a picture comment, the poster deleting the topic (which FeedListener hears), a
 * visitor's praise resumed after EventLoginSuccess, and the long-press popup, report, share and
 * poster-profile paths. comment and row find entries by text and by identity; send and confirm
 * wrap the input bar and the confirming dialog.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.api.RequestApiData;
import com.app.listener.EventLoginSuccess;
import com.app.model.Topic;
import com.app.model.TopicChatItem;
import com.app.model.request.CommentTopicChatItemRequest;
import com.app.model.response.CommentTopicChatItemResponse;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TopicDetailActivityTest extends TestSupport {

	private static TopicDetailActivity open(Intent intent) {
		// setup runs create through resume before returning the activity.
		return Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
	}

	/**
	 * Scans adapter items rather than list positions for the first TopicChatItem with this desc.
	 * It returns null when there is none, so idleUntil can poll for a comment's arrival or its
	 * removal.
	 */
	private static TopicChatItem comment(ListView list, String desc) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TopicChatItem && desc.equals(((TopicChatItem) item).getTopicChatDetailItem().getDesc())) {
				return (TopicChatItem) item;
			}
		}
		return null;
	}

	/**
	 * Matches by reference and inflates a fresh row with a null convertView. A missing item fails
	 * the test.
	 */
	private static View row(ListView list, TopicChatItem item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == item) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row");
	}

	private static void send(TopicDetailActivity activity, String text) throws ReflectiveOperationException {
		// forgetLastTap runs before the text is set and sent. Its ReflectiveOperationException is
		// passed on to the caller.
		forgetLastTap();
		((EditText) activity.findViewById(R.id.edit_text)).setText(text);
		activity.findViewById(R.id.send_btn).performClick();
	}

	private static void confirm() {
		// dialog_button_2 on the most recent dialog is the confirming button in every delete flow
		// below.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_button_2).performClick();
	}

	@Test
	public void theTopicShowsAndTakesPraiseRepliesAndTheRemovalOfOnesOwnComment() throws Exception {
		logIn("阿明");
		Topic topic = releaseTopic("周末一起爬山", 39.98f, 116.31f, pictureFile("DCIM", "hill1.png"), pictureFile("DCIM", "hill2.png"));
		AtomicReference<Object> answer = new AtomicReference<Object>();
		// The first comment is posted as 阿明 directly through the API, so it exists before the
		// screen loads.
		RequestApiData.getInstance().commentTopicChatItem(new CommentTopicChatItemRequest(topic.getId(), 1, "第一条评论", 0, "", ""),
				CommentTopicChatItemResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		// The cookie is cleared before logging in as 小红, so her requests do not use 阿明's session.
		BasePreferences.getInstance().setJsessionCookie("");
		logIn("小红");

		// Opened with only the topic id, so the screen loads the topic itself; the wait is on its
		// content text.
		TopicDetailActivity activity = open(new Intent().putExtra("topicId", topic.getId()));
		TextView praise = (TextView) activity.findViewById(R.id.topic_detail_btn_praise);
		idleUntil(() -> "周末一起爬山".equals(((TextView) activity.findViewById(R.id.topic_detail_content)).getText().toString()));
		assertEquals("阿明", ((TextView) activity.findViewById(R.id.topic_detail_user_name)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topic_detail_expand).getVisibility());
		assertEquals("0", praise.getText().toString());

		// Praise toggles: the first tap goes from 0 to 1, and the second back to 0.
		praise.performClick();
		assertEquals("1", praise.getText().toString());
		praise.performClick();
		assertEquals("0", praise.getText().toString());

		ListView list = (ListView) activity.findViewById(R.id.topic_detail_list_view);
		idleUntil(() -> comment(list, "第一条评论") != null);
		row(list, comment(list, "第一条评论")).findViewById(R.id.topic_comment_reply).performClick();
		// A reply to 阿明's comment is listed as "@阿明 好的", the author's name before the text.
		send(activity, "好的");
		idleUntil(() -> comment(list, "@阿明 好的") != null);

		// a row that showed a user with an avatar, bound again to one without, opens no one
		com.app.model.Image icon = new com.app.model.Image();
		icon.setThumbnailUrl("http://storage.example:8080/files/image/none.png");
		comment(list, "第一条评论").getUser().setIcon(icon);
		// The first comment's row now has an avatar. It is reused as convertView for the reply's
		// row, and a tap on its icon must start nothing.
		View reused = row(list, comment(list, "第一条评论"));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == comment(list, "@阿明 好的")) {
				list.getAdapter().getView(i, reused, list);
			}
		}
		// The queue is emptied so that the null check below sees only what the icon tap started.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// what earlier taps started
		}
		reused.findViewById(R.id.topic_comment_user_icon).performClick();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// 小红 can delete her own reply; after the confirm, the wait runs until it is gone.
		row(list, comment(list, "@阿明 好的")).findViewById(R.id.topic_comment_del).performClick();
		confirm();
		idleUntil(() -> comment(list, "@阿明 好的") == null);

		// a picture comment: uploaded, then listed with the picture's URL
		activity.findViewById(R.id.add_img).performClick();
		// takePicture answers the capture started from add_img. The poll checks only the first
		// type-3 comment, and returns true once its image URL is on the storage host, meaning the
		// upload finished.
		takePicture(activity);
		idleUntil(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof TopicChatItem && ((TopicChatItem) item).getTopicChatDetailItem().getType() == 3) {
					return ((TopicChatItem) item).getTopicChatDetailItem().getImage().getImageUrl().startsWith("http://storage.example");
				}
			}
			return false;
		});
	}

	@Test
	public void thePosterDeletesTheTopicAfterAConfirmAndTheFeedHears() {
		logIn("阿明");
		Topic topic = releaseTopic("明天下雨", 39.98f, 116.31f);
		TopicDetailActivity activity = open(new Intent().putExtra("topic", topic));
		// Waits until the comments have been requested and the loading dialog has closed, so the
		// delete is tapped on a settled screen.
		idleUntil(() -> standIn.calls("getTopicChat") > 0 && !activity.getLoadingDialog().isShowing());
		FeedListener feed = new FeedListener();
		EventBusHelper.getDefault().register(feed);
		try {
			// one's own topic offers 删除, not 举报
			assertEquals(View.GONE, activity.findViewById(R.id.topic_detail_report).getVisibility());
			activity.findViewById(R.id.topic_detail_del).performClick();
			confirm();
			idleUntil(activity::isFinishing);
			// Exactly one refresh reached FeedListener after the delete.
			assertEquals(1, feed.refreshes.get());
		} finally {
			EventBusHelper.getDefault().unregister(feed);
		}
	}

	@Test
	public void aVisitorsPraiseWaitsForTheLoginThenGoesOn() throws Exception {
		logIn();
		Topic topic = releaseTopic("有人一起吃饭吗", 39.98f, 116.31f);
		// The current user is cleared, so the screen opens for a visitor.
		BaseApplication.getInstance().setCurrentUser(null);
		TopicDetailActivity activity = open(new Intent().putExtra("topic", topic));
		TextView praise = (TextView) activity.findViewById(R.id.topic_detail_btn_praise);
		idleUntil(() -> !activity.getLoadingDialog().isShowing());

		// A visitor's praise goes to LoginActivity first.
		praise.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		logIn();
		EventBusHelper.getDefault().post(new EventLoginSuccess());
		// Checked right after post, with no idling, so the pending praise must be applied while
		// the event is delivered. The collectTopic call to the server follows asynchronously.
		assertEquals("1", praise.getText().toString());
		idleUntil(() -> standIn.calls("collectTopic") > 0);
	}

	@Test
	public void theKeyboardOpensForACommentAndTheTopicIsReportedSharedAndItsPosterShown() {
		logIn("老王");
		Topic topic = releaseTopic("楼下新开了一家面馆", 39.98f, 116.31f);
		// The poster's name is kept before another user logs in, for the profile check at the end.
		String poster = BaseApplication.getInstance().getCurrentUser().getName();
		logIn();
		TopicDetailActivity activity = open(new Intent().putExtra("topic", topic).putExtra("from", "topicComment"));
		// The "topicComment" value of "from" must open the screen with the soft keyboard visible,
		// read from the window's softInputMode flags.
		assertTrue((activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) != 0);
		idleUntil(() -> standIn.calls("getTopicChat") > 0 && !activity.getLoadingDialog().isShowing());

		// a long press on the text offers to copy it or to report it
		activity.findViewById(R.id.topic_detail_content).performLongClick();
		// The popup comes from the application's latest PopupWindow. Copy puts the topic text on
		// the clipboard as the primary clip's first item.
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("楼下新开了一家面馆", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		activity.findViewById(R.id.topic_detail_content).performLongClick();
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_report).performClick();
		// Reporting from the popup carries the topic's id as "reportId".
		assertEquals(topic.getId(), shadowOf(activity).getNextStartedActivity().getLongExtra("reportId", 0));

		activity.findViewById(R.id.topic_detail_report).performClick();
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(topic.getId(), report.getLongExtra("reportId", 0));

		activity.findViewById(R.id.topic_detail_btn_share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		// The share is wrapped in a chooser, and its inner intent carries the topic text as
		// EXTRA_TEXT.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("楼下新开了一家面馆", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.topic_detail_user_name).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertNotNull(profile);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		// Tapping the name opens the poster's profile, not the viewer's, so the name compared is
		// the one kept at the start.
		assertEquals(poster, ((com.app.model.User) profile.getSerializableExtra("user")).getName());
	}
}
