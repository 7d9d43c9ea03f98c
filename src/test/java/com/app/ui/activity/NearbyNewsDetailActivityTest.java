/*
 * Tests the news detail screen, opened either with a full topic or with only its id. The news
 * comes from the app's own nearNews call near Zhongguancun, so the test works on what the server
 * lists. The page loads in a WebView, and the comments are requested once onPageFinished is
 * delivered, which the test does by calling it itself. The tests check praise, comments sent by
 * the keyboard's action key, sharing, a voice clip that stays stoppable when its row is rebound,
 * and a recycled avatar row that opens no profile.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.R;
import com.app.TestSupport;
import com.app.api.RequestApiData;
import com.app.model.Topic;
import com.app.model.TopicChatItem;
import com.app.model.request.CommentTopicChatItemRequest;
import com.app.model.request.NearNewsRequest;
import com.app.model.response.CommentTopicChatItemResponse;
import com.app.model.response.NearNewsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NearbyNewsDetailActivityTest extends TestSupport {

	/** The first news the stand-in lists near Zhongguancun, through the app's call. */
	private static Topic newsNearZhongguancun() {
		// The AtomicReference lets the callback hand the answer back; idleUntil waits until it is
		// set.
		AtomicReference<Object> answer = new AtomicReference<Object>();
		RequestApiData.getInstance().nearNews(new NearNewsRequest(39.9834f, 116.3162f, 1, 20), NearNewsResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		// Takes the first item, so the server's list must not be empty.
		return ((NearNewsResponse) answer.get()).getListNearNews().get(0);
	}

	@Test
	public void theNewsPageShowsWithItsTitleAndTakesPraiseAndComments() throws Exception {
		logIn("小李");
		Topic news = newsNearZhongguancun();

		NearbyNewsDetailActivity activity = Robolectric.buildActivity(NearbyNewsDetailActivity.class,
				new Intent().putExtra("topic", news)).setup().get();
		assertEquals(news.getExtNews().getTitle(), ((TextView) activity.findViewById(R.id.title_name)).getText().toString());
		WebView page = (WebView) activity.findViewById(R.id.news_web_view);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals(news.getExtNews().getInnerUrl(), url);
		// Reads the page straight from its URL to prove it carries the news title.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(news.getExtNews().getTitle()));
		}
		// the page has loaded: the comments come next
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		// Waits until the comments were requested and the loading dialog is gone, so the list is
		// ready.
		idleUntil(() -> standIn.calls("getTopicChat") > 0 && !activity.getLoadingDialog().isShowing());

		TextView praise = (TextView) activity.findViewById(R.id.topic_detail_btn_praise);
		String before = praise.getText().toString();
		praise.performClick();
		// The count is parsed as a long and must rise by one, e.g. 7 reads 8 after the tap.
		assertEquals(String.valueOf(Long.parseLong(before) + 1), praise.getText().toString());

		ListView list = (ListView) activity.findViewById(R.id.topic_detail_list_view);
		EditText edit = (EditText) activity.findViewById(R.id.edit_text);
		edit.setText("这个活动不错");
		// the keyboard's action key sends, as the send button does
		edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		idleUntil(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof TopicChatItem && "这个活动不错".equals(((TopicChatItem) item).getTopicChatDetailItem().getDesc())) {
					return true;
				}
			}
			return false;
		});

		activity.findViewById(R.id.topic_detail_btn_share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser whose wrapped intent carries the shared text, which must
		// include the news URL.
		String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(news.getExtNews().getUrl()));
	}

	@Test
	public void openedWithATopicIdAloneItsCommentsLoadAndNoPictureIsAskedFor() {
		logIn();
		// Only the id is passed, so the screen must load the comments without a topic object.
		long id = newsNearZhongguancun().getId();
		int loads = standIn.calls("getTopicChat");

		NearbyNewsDetailActivity activity = Robolectric.buildActivity(NearbyNewsDetailActivity.class,
				new Intent().putExtra("topicId", id)).setup().get();
		idleUntil(() -> standIn.calls("getTopicChat") > loads && !activity.getLoadingDialog().isShowing());
		// with no topic to send to, as with text and voice, nothing is sent
		activity.findViewById(R.id.add_img).performClick();
		// Idling lets any fragment the tap would add be committed before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No fragment under insertPicture means the picture picker never opened.
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("insertPicture"));
	}

	/** The row the comment list shows for the first comment that matches. */
	private static View row(ListView list, java.util.function.Predicate<TopicChatItem> which) {
		// Builds a fresh row for the first matching comment on each call, or throws when none is
		// listed yet.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TopicChatItem && which.test((TopicChatItem) item)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row");
	}

	@Test
	public void aPlayingClipStaysStoppableWhenItsRowIsBoundAgainAndARecycledAvatarOpensNoOne() throws Exception {
		logIn("小王");
		Topic news = newsNearZhongguancun();
		AtomicReference<Object> answer = new AtomicReference<Object>();
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.amr");
		// Three bytes give the voice comment a file to upload.
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// The 2 is the type that the voice predicate below looks for.
		RequestApiData.getInstance().commentTopicChatItem(new CommentTopicChatItemRequest(news.getId(), 2, "", 3, clip.getPath(), ""),
				CommentTopicChatItemResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		// A second user adds a text comment, so the list holds a row for another user.
		new Other("小张").comments(news.getId(), "说得对");

		NearbyNewsDetailActivity activity = Robolectric.buildActivity(NearbyNewsDetailActivity.class,
				new Intent().putExtra("topic", news)).setup().get();
		WebView page = (WebView) activity.findViewById(R.id.news_web_view);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		ListView list = (ListView) activity.findViewById(R.id.topic_detail_list_view);
		java.util.function.Predicate<TopicChatItem> voice = item -> item.getTopicChatDetailItem().getType() == 2;
		java.util.function.Predicate<TopicChatItem> text = item -> "说得对".equals(item.getTopicChatDetailItem().getDesc());
		// row throws AssertionError until a match exists, so the wait catches it and tries again
		// until both rows appear.
		idleUntil(() -> {
			try {
				row(list, voice);
				row(list, text);
				return true;
			} catch (AssertionError none) {
				return false;
			}
		});

		TextView playing = (TextView) row(list, voice).findViewById(R.id.topic_comment_voice);
		// For the voice comment, the player shadow learns the clip lasts 3000 ms, and its user
		// gets an avatar for the rebinding below.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TopicChatItem && voice.test((TopicChatItem) item)) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((TopicChatItem) item).getTopicChatDetailItem().getVoiceData()),
						new ShadowMediaPlayer.MediaInfo(3000, 0));
				// the avatar of this row's user, for the recycled row below
				com.app.model.Image icon = new com.app.model.Image();
				icon.setThumbnailUrl("http://storage.example:8080/files/image/none.png");
				((TopicChatItem) item).getUser().setIcon(icon);
			}
		}
		playing.performClick();
		assertTrue(MessageContentActivityTest.playing(playing));
		// bound again while it plays, the row still shows it playing, and a tap stops it
		TextView again = (TextView) row(list, voice).findViewById(R.id.topic_comment_voice);
		assertTrue(MessageContentActivityTest.playing(again));
		again.performClick();
		assertFalse(MessageContentActivityTest.playing(again));

		// a row that showed a user with an avatar, bound again to one without, opens no one
		View reused = row(list, voice);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TopicChatItem && text.test((TopicChatItem) item)) {
				list.getAdapter().getView(i, reused, list);
			}
		}
		// Drains every activity already started, so the final check sees only what the avatar tap
		// starts.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// what earlier taps started
		}
		reused.findViewById(R.id.topic_comment_user_icon).performClick();
		// No started activity means the rebound avatar kept no link to the earlier user.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
