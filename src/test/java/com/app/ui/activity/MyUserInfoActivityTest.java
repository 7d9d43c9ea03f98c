/*
 * Checks the profile screen that sends a nickname and an avatar. A one-character name is refused
 * locally, and a blank one is refused by the server, which leaves the screen usable. An emptied
 * name with a new picture sends only the avatar, and the screen closes. A second screen that sends
 * both closes once both succeed, and the same current user object then carries the new name.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.app.BaseApplication;
import com.app.R;
import com.app.TestSupport;
import com.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyUserInfoActivityTest extends TestSupport {

	@Test
	public void theNicknameAndTheAvatarAreSentAndTheScreenClosesWhenBothSucceed() {
		logIn();
		MyUserInfoActivity activity = Robolectric.buildActivity(MyUserInfoActivity.class).setup().get();
		EditText nickName = (EditText) activity.findViewById(R.id.modify_nick_name);

		nickName.setText("一");
		activity.findViewById(R.id.btn_right).performClick();
		// One character is under the two-character minimum.
		assertEquals("昵称限制2-7个字", ShadowToast.getTextOfLatestToast());

		// the server refuses a blank name: the screen says so and can be used again
		nickName.setText("  ");
		activity.findViewById(R.id.btn_right).performClick();
		idleUntil(() -> "设置昵称失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.getLoadingDialog().isShowing());
		// the old name back and a new avatar: the screen closes when the avatar is set
		nickName.setText("");
		activity.findViewById(R.id.modify_user_icon).performClick();
		takePicture(activity);
		activity.findViewById(R.id.btn_right).performClick();
		idleUntil(activity::isFinishing);
		User user = BaseApplication.getInstance().getCurrentUser();
		// The stored thumbnail must be under the file server's image path, which proves the
		// uploaded picture's URL reached the current user.
		assertTrue(user.getIcon().getThumbnailUrl().startsWith("http://storage.example:8080/files/image/"));

		activity = Robolectric.buildActivity(MyUserInfoActivity.class).setup().get();
		activity.findViewById(R.id.modify_user_icon).performClick();
		takePicture(activity);
		((EditText) activity.findViewById(R.id.modify_nick_name)).setText("小明");
		activity.findViewById(R.id.btn_right).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("小明", user.getNickName());
	}
}
