/*
 * Exercises the chat screen against a second user who acts on a session of their own. twoUsers
 * creates that user, then logs this device in, so the current user receives the other's messages.
 * The helpers search the list adapter and build a row's view the way the adapter would, so taps
 * and drawables can be checked without scrolling. The tests cover sending text, voice and pictures
 * and polling for replies at the interval set in preferences. They also cover reloading history
 * from the local store when the server is unreachable, and keeping a failed text through a poll
 * reload until a tap resends it.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.constants.ConfigConstants;
import com.app.model.Message;
import com.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MessageContentActivityTest extends TestSupport {

	/**
	 * Set by twoUsers; the tests read its user to open the chat and call sends to post messages to
	 * this device's user.
	 */
	private Other other;

	/** The other user on a session of their own, then this device's user. */
	private User twoUsers() {
		other = new Other("对方");
		// The order matters: the other user is made first, so the login left in place is this
		// device's.
		logIn();
		return BaseApplication.getInstance().getCurrentUser();
	}

	/**
	 * Returns the first adapter item that is a Message and passes the test, or null, so callers
	 * can wait for arrival with idleUntil.
	 */
	private static Message find(ListView list, Predicate<Message> which) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Message && which.test((Message) item)) {
				return (Message) item;
			}
		}
		return null;
	}

	/** The row the list shows for a message, made by its adapter. */
	private static View row(ListView list, Message message) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == message) {
				// Matched by identity and built with a null convertView, so the adapter inflates a
				// fresh row for that very object.
				return adapter.getView(i, null, list);
			}
		}
		throw new AssertionError("no row");
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void textVoiceAndPictureAreSentAndRepliesArriveByPolling() throws Exception {
		User me = twoUsers();
		Intent intent = new Intent().putExtra("user", other.user).putExtra("sendMsgType", MessageContentActivity.SEND_MSG_TYPE_DIRECTLY);
		MessageContentActivity activity = Robolectric.buildActivity(MessageContentActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		idleUntil(() -> list.getAdapter() != null);

		activity.findViewById(R.id.send_btn).performClick();
		assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());

		EditText edit = (EditText) activity.findViewById(R.id.edit_text);
		edit.setText("你好");
		// the keyboard's action key sends, as the send button does
		edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		Message text = find(list, m -> "你好".equals(m.getContent()));
		// Right after sending, the message is already listed in the loading state, before the
		// server has answered.
		assertEquals(Message.SEND_LAODING, text.getSendType());
		idleUntil(() -> find(list, m -> "你好".equals(m.getContent()) && m.getSendType() == Message.SEND_SUCCESS) != null);

		other.sends(me.getId(), "你也好");
		// the poll asks again at the interval: let a minute pass on the clock, a second at a time
		for (int i = 0; i < 60 && find(list, m -> "你也好".equals(m.getContent())) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, find(list, m -> "你也好".equals(m.getContent())).getFolder());

		// hold to talk for three seconds: the clip shows at once; no file was written, so it fails
		View talk = activity.findViewById(R.id.voice_hint_btn);
		activity.findViewById(R.id.voice_img).performClick();
		touch(talk, MotionEvent.ACTION_DOWN);
		// The clock moves three seconds between down and up, so the clip's recorded length is 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		touch(talk, MotionEvent.ACTION_UP);
		Message voice = find(list, m -> m.getType() == 2);
		assertEquals(3, voice.getVoiceDataLen());
		idleUntil(() -> voice.getSendType() == Message.SEND_FAILURE);
		// Writing bytes at the clip's path gives the resend a file to upload.
		try (FileOutputStream out = new FileOutputStream(voice.getVoiceData())) {
			out.write(new byte[] { 1, 2, 3 });
		}
		row(list, voice).findViewById(R.id.btn_message_send_failure).performClick();
		idleUntil(() -> find(list, m -> m.getType() == 2 && m.getSendType() == Message.SEND_SUCCESS) != null);

		// a tap plays the clip, another stops it
		Message sentVoice = find(list, m -> m.getType() == 2);
		// The media player shadow is told the clip's source and its 3000 ms length before the
		// bubble is tapped to play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sentVoice.getVoiceData()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		TextView bubble = (TextView) row(list, sentVoice).findViewById(R.id.message_chat_voice_content);
		bubble.performClick();
		assertTrue(playing(bubble));
		bubble.performClick();
		assertTrue(!playing(bubble));
		// bound again while it plays, the row still shows it playing, and a tap stops it
		bubble.performClick();
		TextView again = (TextView) row(list, sentVoice).findViewById(R.id.message_chat_voice_content);
		assertTrue(playing(again));
		again.performClick();
		assertTrue(!playing(again));

		activity.findViewById(R.id.add_img).performClick();
		// After add_img, takePicture supplies the image, and the test waits for a type 3 message
		// to reach SEND_SUCCESS.
		takePicture(activity);
		idleUntil(() -> find(list, m -> m.getType() == 3 && m.getSendType() == Message.SEND_SUCCESS) != null);
		row(list, find(list, m -> m.getType() == 3)).findViewById(R.id.message_chat_image).performClick();
		// The tap on the picture starts the preview, which is read from the activity shadow's
		// started intents.
		assertEquals(ImagePreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Treats a bubble as playing when any compound drawable is a running AnimationDrawable; the
	 * news detail test uses it too.
	 */
	static boolean playing(TextView bubble) {
		for (Drawable drawable : bubble.getCompoundDrawables()) {
			if (drawable instanceof AnimationDrawable && ((AnimationDrawable) drawable).isRunning()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void oneLoopPollsForNewMessagesHoweverManyAnswersBringSome() throws Exception {
		User me = twoUsers();
		other.sends(me.getId(), "在吗");
		Intent intent = new Intent().putExtra("user", other.user);
		MessageContentActivity activity = Robolectric.buildActivity(MessageContentActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		idleUntil(() -> list.getAdapter() != null && find(list, m -> "在吗".equals(m.getContent())) != null);

		int before = standIn.calls("getMsgList");
		// Counting starts after the first load, then the clock runs ten intervals; with a 3-second
		// interval that is 30 one-second steps.
		int seconds = 10 * BasePreferences.getInstance().getMsgListLoopTime();
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int polls = standIn.calls("getMsgList") - before;
		// Ten intervals should give ten polls; one either way allows for where the poll's timer
		// stood when counting began.
		assertTrue("polls: " + polls, polls >= 9 && polls <= 11);
	}

	@Test
	public void aChatOpenedAgainShowsItsHistoryFromTheLocalStore() {
		User me = twoUsers();
		other.sends(me.getId(), "上次说到哪了");
		Intent intent = new Intent().putExtra("user", other.user);
		org.robolectric.android.controller.ActivityController<MessageContentActivity> first =
				Robolectric.buildActivity(MessageContentActivity.class, intent).setup();
		ListView list = (ListView) first.get().findViewById(R.id.list_view);
		idleUntil(() -> list.getAdapter() != null && find(list, m -> "上次说到哪了".equals(m.getContent())) != null);
		// The history is stored by now, so the reopened screen must show it without the server.
		first.destroy();

		String host = ConfigConstants.URL_HOST;
		// Port 1 on the local machine takes no connection, so every request fails and the history
		// can only come from the local store.
		ConfigConstants.URL_HOST = "http://127.0.0.1:1/app/api/";
		try {
			MessageContentActivity again = Robolectric.buildActivity(MessageContentActivity.class, intent).setup().get();
			ListView history = (ListView) again.findViewById(R.id.list_view);
			idleUntil(() -> history.getAdapter() != null && find(history, m -> "上次说到哪了".equals(m.getContent())) != null);
			// its first poll finds no server
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			idleUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally, because the field is static and later tests share it.
			ConfigConstants.URL_HOST = host;
		}
		// and is tried again at the interval
		int polls = standIn.calls("getMsgList");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BasePreferences.getInstance().getMsgListLoopTime()));
		idleUntil(() -> standIn.calls("getMsgList") > polls);
	}

	@Test
	public void aTextWhoseSendFailedStaysListedWhenThePollReloadsAndIsSentOnceOnATap() throws Exception {
		User me = twoUsers();
		Intent intent = new Intent().putExtra("user", other.user);
		MessageContentActivity activity = Robolectric.buildActivity(MessageContentActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		idleUntil(() -> list.getAdapter() != null);
		String text = "信号不好，这条先发不出去";
		String host = ConfigConstants.URL_HOST;
		ConfigConstants.URL_HOST = "http://127.0.0.1:1/app/api/";
		try {
			((EditText) activity.findViewById(R.id.edit_text)).setText(text);
			activity.findViewById(R.id.send_btn).performClick();
			// The failed row is already in the list when send is tapped, as the first test shows,
			// so find does not return null here.
			idleUntil(() -> find(list, m -> text.equals(m.getContent())).getSendType() == Message.SEND_FAILURE);
		} finally {
			ConfigConstants.URL_HOST = host;
		}

		other.sends(me.getId(), "你那边信号好了吗？");
		// A new incoming message makes the poll reload the list, which is when the failed row
		// could be dropped.
		for (int i = 0; i < 60 && find(list, m -> "你那边信号好了吗？".equals(m.getContent())) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Message failed = find(list, m -> text.equals(m.getContent()));
		assertTrue("the failed text is gone", failed != null && failed.getSendType() == Message.SEND_FAILURE);

		// sendMsg is counted before the tap so the test can prove the resend makes exactly one
		// send.
		int sends = standIn.calls("sendMsg");
		row(list, failed).findViewById(R.id.btn_message_send_failure).performClick();
		// isLocationText separates the row kept locally from the server's copy; the wait is for
		// the server's copy.
		idleUntil(() -> find(list, m -> text.equals(m.getContent()) && !m.isLocationText()) != null);
		assertEquals(sends + 1, standIn.calls("sendMsg"));
		// shown once: the server's copy, not the row kept here beside it
		assertNull(find(list, m -> text.equals(m.getContent()) && m.isLocationText()));
	}
}
