/*
 * Checks the single-field edit screen in sign and nickname modes, each opened with empty starting
 * text. A sign is counted as it is typed against a 30-character limit. When confirmed, it is
 * stored on the current user before the screen finishes. A nickname is checked locally for
 * emptiness and length before it is sent, and a blank one gets through to the server, which
 * refuses it.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyMyInfoActivityTest extends TestSupport {

	private static ModifyMyInfoActivity open(int type) {
		Intent intent = new Intent().putExtra("modifyType", type).putExtra("modifyText", "");
		return Robolectric.buildActivity(ModifyMyInfoActivity.class, intent).setup().get();
	}

	@Test
	public void theSignIsCountedAndConfirmedIntoTheCurrentUser() {
		logIn();
		ModifyMyInfoActivity activity = open(ModifyMyInfoActivity.MODIFY_SIGN);
		((EditText) activity.findViewById(R.id.modify_content)).setText("今天天气不错");
		// Six characters typed against a limit of 30 read as 6/30.
		assertEquals("6/30", ((TextView) activity.findViewById(R.id.modify_lines)).getText().toString());

		activity.findViewById(R.id.btn_right).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("今天天气不错", BaseApplication.getInstance().getCurrentUser().getSign());
	}

	@Test
	public void anEmptyTooLongOrBlankNicknameIsRefused() {
		logIn();
		ModifyMyInfoActivity activity = open(ModifyMyInfoActivity.MODIFY_NICK_NAME);
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.modify_content)).setText("一二三四五六七八九十十");
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals("昵称不能超过10个字符", ShadowToast.getTextOfLatestToast());
		// the server refuses a blank one: the screen says so and can be used again
		((EditText) activity.findViewById(R.id.modify_content)).setText("  ");
		// Two spaces are neither empty nor over ten characters, so this name passes the local
		// checks and reaches the server.
		activity.findViewById(R.id.btn_right).performClick();
		idleUntil(() -> "设置昵称失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.getLoadingDialog().isShowing());
	}
}
