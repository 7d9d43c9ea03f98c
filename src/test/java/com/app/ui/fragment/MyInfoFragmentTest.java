/*
 * Robolectric test of the drawer in HomeActivity for a logged-in user. It shows the nickname and
 * sign, uploads a new avatar, opens the nickname, sign and feedback screens, and offers a newer
 * version. Logging out then drops the user and the session and posts one feed refresh. The version
 * is set on the shared backend inside try/finally so that later tests are not offered an update.
 */
package com.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.model.Image;
import com.app.ui.activity.FeedbackActivity;
import com.app.ui.activity.HomeActivity;
import com.app.ui.activity.ModifyMyInfoActivity;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest extends TestSupport {

	@Test
	public void theDrawerShowsTheUserChangesTheAvatarOpensTheEditsChecksTheVersionAndLogsOut() {
		logIn("阿珍");
		Image icon = new Image();
		icon.setThumbnailUrl("http://storage.example:8080/files/image/none.png");
		BaseApplication.getInstance().getCurrentUser().setIcon(icon);
		BaseApplication.getInstance().getCurrentUser().setSign("爱爬山");
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The drawer's views appear only after the activity's first passes, so the nickname is
		// read once the view exists.
		idleUntil(() -> activity.findViewById(R.id.my_info_user_nickname) != null);
		assertEquals("阿珍", ((TextView) activity.findViewById(R.id.my_info_user_nickname)).getText().toString());
		assertEquals("爱爬山", ((TextView) activity.findViewById(R.id.my_info_set_user_sign)).getText().toString());

		activity.findViewById(R.id.my_info_set_user_icon).performClick();
		// The backend stores an uploaded file as "<folder>/<random UUID>-<name>" and answers with
		// FILE_HOST plus that path. A picture file named "IMG_x.jpg" in folder "image" therefore
		// comes back as ".../files/image/<uuid>-IMG_x.jpg", which is what the assertion below
		// checks.
		takePicture(activity);
		idleUntil(() -> "设置头像成功".equals(ShadowToast.getTextOfLatestToast()));
		String avatar = BaseApplication.getInstance().getCurrentUser().getIcon().getThumbnailUrl();
		assertEquals(true, avatar.startsWith("http://storage.example:8080/files/image/") && avatar.contains("-IMG_"));

		activity.findViewById(R.id.my_info_set_user_name_item).performClick();
		Intent nickName = shadowOf(activity).getNextStartedActivity();
		assertEquals(ModifyMyInfoActivity.class.getName(), nickName.getComponent().getClassName());
		// modifyType 1 opens ModifyMyInfoActivity for the nickname; the sign item below uses 2.
		assertEquals(1, nickName.getIntExtra("modifyType", 0));
		activity.findViewById(R.id.my_info_set_user_sign_item).performClick();
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("modifyType", 0));
		activity.findViewById(R.id.my_info_feed_back_item).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The backend offers an update only when this versionCode is above the one the app sends
		// in its platformInfo header. It also sends the info text Base64-encoded, so the dialog
		// showing the plain text means the app decoded it.
		standIn.setLatestVersion(2, "http://storage.example:8080/files/near-2.apk", "新增夜间模式");
		try {
			activity.findViewById(R.id.my_info_check_version).performClick();
			idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null
					&& "新增夜间模式".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()));
			Dialog update = ShadowDialog.getLatestDialog();
			update.findViewById(R.id.dialog_button_2).performClick();
			// The second dialog button starts a screen whose data is the update URL.
			assertEquals("http://storage.example:8080/files/near-2.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		} finally {
			// Version 0 is never above a sent versionCode of zero or more, so nothing is offered
			// afterwards. The backend keeps one running instance per process.
			standIn.setLatestVersion(0, null, null);
		}

		// FeedListener counts what it receives in refreshes; logging out must give exactly one.
		FeedListener feed = new FeedListener();
		EventBusHelper.getDefault().register(feed);
		try {
			String session = BasePreferences.getInstance().getJsessionCookie();
			activity.findViewById(R.id.my_info_exit_login).performClick();
			assertNull(BaseApplication.getInstance().getCurrentUser());
			// The session cookie must change on logout, not merely stay as it was.
			assertTrue(!session.equals(BasePreferences.getInstance().getJsessionCookie()));
			assertEquals(1, feed.refreshes.get());
		} finally {
			EventBusHelper.getDefault().unregister(feed);
		}
	}
}
