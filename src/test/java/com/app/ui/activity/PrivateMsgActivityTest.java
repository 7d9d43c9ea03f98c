/*
 * Tests PrivateMsgActivity's list of message boxes, one per correspondent of the logged-in user.
 * The first test has two users send messages. It checks the rows, the unread badge published as
 * UpdateMsgCountEvent, and a chat opened from a box, which lowers YouYuanDb's unread count. It
 * then checks a delete by long press and confirm, and a new box that shows up after it is fetched
 * with getMsgBoxList, saved with saveMessageBoxAsync and announced with RefreshMsgBoxEvent. The
 * second test fills more than one page and checks that deleting a box pulls the next stored one
 * in. boxes and position skip entries that are not MsgBox.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.api.RequestApiData;
import com.app.db.YouYuanDb;
import com.app.listener.RefreshMsgBoxEvent;
import com.app.listener.UpdateMsgCountEvent;
import com.app.model.MsgBox;
import com.app.model.User;
import com.app.model.request.GetMsgBoxListRequest;
import com.app.model.response.GetMsgBoxListResponse;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PrivateMsgActivityTest extends TestSupport {

	/** Hears the unread count, as the tab badge does. */
	public static class CountListener {
		/**
		 * Starts at -1, so a real count of 0 can be told apart from no event yet.
		 */
		final AtomicInteger count = new AtomicInteger(-1);

		public void onEventMainThread(UpdateMsgCountEvent event) {
			count.set(event.getMsgCount());
		}
	}

	/**
	 * Only MsgBox items are counted, because the list may hold other entries and getCount alone
	 * would count those too.
	 */
	private static int boxes(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getCount(); i++) {
			n += list.getItemAtPosition(i) instanceof MsgBox ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns the index of the first MsgBox whose user has this nickname, and fails the test if
	 * there is none.
	 */
	private static int position(ListView list, String nickName) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof MsgBox && nickName.equals(((MsgBox) item).getUser().getNickName())) {
				return i;
			}
		}
		throw new AssertionError("no box of " + nickName);
	}

	@Test
	public void theBoxesComeFromTheServerUnreadMarkedAndOpenDeleteAndArrive() {
		Other xiaohong = new Other("小红");
		Other xiaogang = new Other("小刚");
		Other xiaomei = new Other("小美");
		logIn("我");
		User me = BaseApplication.getInstance().getCurrentUser();
		xiaohong.sends(me.getId(), "晚上吃什么");
		xiaogang.sends(me.getId(), "明天见");

		CountListener badge = new CountListener();
		EventBusHelper.getDefault().register(badge);
		try {
			PrivateMsgActivity activity = Robolectric.buildActivity(PrivateMsgActivity.class).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.my_list_view);
			// The rows and the badge arrive separately, so both are awaited. Two people sent one
			// message each, so both should be 2.
			idleUntil(() -> boxes(list) == 2 && badge.count.get() == 2);
			View row = list.getAdapter().getView(position(list, "小红"), null, list);
			// Nothing has been read yet, so the unread marker shows.
			assertEquals(View.VISIBLE, row.findViewById(R.id.private_msg_unread_state).getVisibility());
			// a row that showed a user with an avatar, bound again to one without, opens no one
			com.app.model.Image icon = new com.app.model.Image();
			icon.setThumbnailUrl("http://storage.example:8080/files/image/none.png");
			((MsgBox) list.getItemAtPosition(position(list, "小红"))).getUser().setIcon(icon);
			row = list.getAdapter().getView(position(list, "小红"), null, list);
			list.getAdapter().getView(position(list, "小刚"), row, list).findViewById(R.id.private_msg_user_head_img).performClick();
			assertNull(shadowOf(activity).getNextStartedActivity());

			// Opening 小红's box starts MessageContentActivity with her User and marks her box read.
			list.performItemClick(null, position(list, "小红"), 0);
			Intent chat = shadowOf(activity).getNextStartedActivity();
			assertEquals(MessageContentActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals(xiaohong.user.getId(), ((User) chat.getSerializableExtra("user")).getId());
			AtomicReference<Integer> unread = new AtomicReference<Integer>();
			// getAllUnreadMsgBoxCount answers through a callback, so each poll asks again and
			// checks the last answer. It should reach 1, for 小刚's box still unread.
			idleUntil(() -> {
				YouYuanDb.getInstance().getAllUnreadMsgBoxCount(unread::set);
				return Integer.valueOf(1).equals(unread.get());
			});

			int gang = position(list, "小刚");
			// The listener is called directly with a null view. dialog_button_2 on the dialog it
			// opens confirms the delete.
			list.getOnItemLongClickListener().onItemLongClick(list, null, gang, 0);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_2).performClick();
			idleUntil(() -> boxes(list) == 1);
			// Exactly one deleteMsgBox call reached standIn.
			assertEquals(1, standIn.calls("deleteMsgBox"));

			// a new box: the poll saves it and announces it
			xiaomei.sends(me.getId(), "你好呀");
			AtomicReference<Object> answer = new AtomicReference<Object>();
			// Fetches with the stored last message time, the way the poll does, so only boxes
			// newer than what the device holds come back.
			RequestApiData.getInstance().getMsgBoxList(new GetMsgBoxListRequest(BasePreferences.getInstance().getLastMsgTime(), 1, 200),
					GetMsgBoxListResponse.class, callback(answer));
			idleUntil(() -> answer.get() != null);
			AtomicReference<Boolean> saved = new AtomicReference<Boolean>(false);
			// The save has to finish before the refresh event is posted. Otherwise the screen
			// could reload from the database without the new box.
			YouYuanDb.getInstance().saveMessageBoxAsync(((GetMsgBoxListResponse) answer.get()).getListMsgBox(), () -> saved.set(true));
			idleUntil(saved::get);
			EventBusHelper.getDefault().post(new RefreshMsgBoxEvent());
			idleUntil(() -> boxes(list) == 2);
			// position fails the test if 小美's box is absent, so this line is the assertion.
			position(list, "小美");
		} finally {
			EventBusHelper.getDefault().unregister(badge);
		}
	}

	@Test
	public void aBoxDeletedFromAFullPageBringsUpTheNextOne() {
		java.util.List<Other> others = new java.util.ArrayList<Other>();
		// Twenty-one correspondents: one more than the 20 boxes the screen shows at first, as the
		// wait below expects.
		for (int i = 0; i < 21; i++) {
			others.add(new Other("人" + i));
		}
		logIn("我");
		long me = BaseApplication.getInstance().getCurrentUser().getId();
		for (Other other : others) {
			other.sends(me, "你好");
		}
		// the poll has stored all 21 boxes on the device
		AtomicReference<Object> answer = new AtomicReference<Object>();
		// All 21 boxes are fetched and saved before the screen opens, so the device holds more
		// boxes than the first page shows.
		RequestApiData.getInstance().getMsgBoxList(new GetMsgBoxListRequest("0", 1, 200), GetMsgBoxListResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		AtomicReference<Boolean> saved = new AtomicReference<Boolean>(false);
		YouYuanDb.getInstance().saveMessageBoxAsync(((GetMsgBoxListResponse) answer.get()).getListMsgBox(), () -> saved.set(true));
		idleUntil(saved::get);
		// The baseline is taken before the screen opens, so the wait below counts only this
		// delete.
		int deletes = standIn.calls("deleteMsgBox");
		PrivateMsgActivity activity = Robolectric.buildActivity(PrivateMsgActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.my_list_view);
		idleUntil(() -> boxes(list) == 20);
		// After 人20's box is removed, a return to 20 rows shows that one more stored box was
		// loaded in.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "人20"), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_2).performClick();
		// It also waits for the loading dialog to close, so the row count is read after the
		// follow-up load.
		idleUntil(() -> standIn.calls("deleteMsgBox") == deletes + 1 && !activity.getLoadingDialog().isShowing());
		idleUntil(() -> boxes(list) == 20);
	}
}
