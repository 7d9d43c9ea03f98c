package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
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
		assertEquals("昵称限制2-7个字", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.modify_user_icon).performClick();
		takePicture(activity);

		nickName.setText("小明");
		activity.findViewById(R.id.btn_right).performClick();
		idleUntil(activity::isFinishing);
		User user = BaseApplication.getInstance().getCurrentUser();
		assertEquals("小明", user.getNickName());
		assertTrue(user.getIcon().getThumbnailUrl().startsWith("http://storage.example:8080/files/image/"));
	}
}
