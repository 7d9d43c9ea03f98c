/*
 * Checks FeedbackActivity's send button: with an empty box it shows a toast; with text it sends
 * the feedback, shows the thanks toast and finishes.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.app.R;
import com.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends TestSupport {

	@Test
	public void feedbackIsSentWithThanksAndEmptyIsRefused() {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

		// The nanoTime suffix makes the text unique, so the match in standIn.received() can only
		// be this run's request.
		String text = "希望增加夜间模式 " + System.nanoTime();
		((EditText) activity.findViewById(R.id.feed_back_content)).setText(text);
		activity.findViewById(R.id.btn_right).performClick();
		// Sending is asynchronous, so the test waits for the activity to finish before reading the
		// toast.
		idleUntil(activity::isFinishing);
		assertEquals("发送成功！\n谢谢您的反馈！", ShadowToast.getTextOfLatestToast());
		assertTrue(standIn.received().stream().anyMatch(line -> line.endsWith(text)));
	}
}
