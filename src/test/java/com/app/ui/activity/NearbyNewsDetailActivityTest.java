package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.app.model.request.NearNewsRequest;
import com.app.model.response.NearNewsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NearbyNewsDetailActivityTest extends TestSupport {

	@Test
	public void theNewsPageShowsWithItsTitleAndTakesPraiseAndComments() throws Exception {
		logIn("小李");
		AtomicReference<Object> answer = new AtomicReference<Object>();
		RequestApiData.getInstance().nearNews(new NearNewsRequest(39.9834f, 116.3162f, 1, 20), NearNewsResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		Topic news = ((NearNewsResponse) answer.get()).getListNearNews().get(0);

		NearbyNewsDetailActivity activity = Robolectric.buildActivity(NearbyNewsDetailActivity.class,
				new Intent().putExtra("topic", news)).setup().get();
		assertEquals(news.getExtNews().getTitle(), ((TextView) activity.findViewById(R.id.title_name)).getText().toString());
		WebView page = (WebView) activity.findViewById(R.id.news_web_view);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals(news.getExtNews().getInnerUrl(), url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(news.getExtNews().getTitle()));
		}
		// the page has loaded: the comments come next
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		idleUntil(() -> standIn.calls("getTopicChat") > 0 && !activity.getLoadingDialog().isShowing());

		TextView praise = (TextView) activity.findViewById(R.id.topic_detail_btn_praise);
		String before = praise.getText().toString();
		praise.performClick();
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
		String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(news.getExtNews().getUrl()));
	}

	@Test
	public void openedWithATopicIdAloneItsCommentsLoadAndNoPictureIsAskedFor() {
		logIn();
		AtomicReference<Object> answer = new AtomicReference<Object>();
		RequestApiData.getInstance().nearNews(new NearNewsRequest(39.9834f, 116.3162f, 1, 20), NearNewsResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		long id = ((NearNewsResponse) answer.get()).getListNearNews().get(0).getId();
		int loads = standIn.calls("getTopicChat");

		NearbyNewsDetailActivity activity = Robolectric.buildActivity(NearbyNewsDetailActivity.class,
				new Intent().putExtra("topicId", id)).setup().get();
		idleUntil(() -> standIn.calls("getTopicChat") > loads && !activity.getLoadingDialog().isShowing());
		// with no topic to send to, as with text and voice, nothing is sent
		activity.findViewById(R.id.add_img).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("insertPicture"));
	}
}
