/*
 * Exercises YouYuanDb's asynchronous store. Writes take a completion Runnable, reads answer
 * through IGetDBCallBack, and every step waits with idleUntil before checking. openFreshStore
 * drops the cached instance before each test so that getInstance builds a new one. The factory
 * helpers give every user, box and message predictable ids and text, and uids and ids flatten the
 * results into strings so that whole pages can be compared in one assert.
 */
package com.app.db;

import static com.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.app.model.Message;
import com.app.model.MsgBox;
import com.app.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class YouYuanDbTest {

	/**
	 * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000. The L keeps later products long, since
	 * 31 × DAY = 2,678,400,000 is larger than the int maximum of 2,147,483,647.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private YouYuanDb db;

	@Before
	public void openFreshStore() {
		// Clears the shared instance so a test never reuses the one an earlier test obtained.
		YouYuanDb.clearDbInstance();
		db = YouYuanDb.getInstance();
	}

	private static User user(long id) {
		User user = new User();
		user.setId(id);
		user.setName("user" + id);
		return user;
	}

	/**
	 * The box's last message has id "last"+uid and the box's own time, so its content "text
	 * last"+uid shows up in uids and proves the message was stored with the box.
	 */
	private static MsgBox box(long uid, int isRead, long time) {
		MsgBox box = new MsgBox();
		box.setUid(String.valueOf(uid));
		box.setUser(user(uid));
		box.setIsRead(isRead);
		box.setTime(String.valueOf(time));
		Message last = message("last" + uid, time);
		box.setMessage(last);
		return box;
	}

	private static Message message(String id, long date) {
		Message message = new Message();
		message.setId(id);
		message.setType(1);
		message.setContent("text " + id);
		message.setDate(String.valueOf(date));
		return message;
	}

	/**
	 * Blocks until the save's completion callback has run; every later read in a test depends on
	 * the rows already being written.
	 */
	private void saveBoxes(MsgBox... boxes) {
		final AtomicReference<Boolean> saved = new AtomicReference<Boolean>(false);
		db.saveMessageBoxAsync(Arrays.asList(boxes), () -> saved.set(true));
		idleUntil(saved::get);
	}

	/**
	 * Turns a callback read into a return value. Wrapping the value in a one-element array
	 * separates a null answer from no answer yet: result stays null until the callback runs, and a
	 * null answer arrives as an array holding null, which the page-beyond-the-end assert needs.
	 */
	private <T> T read(java.util.function.Consumer<YouYuanDb.IGetDBCallBack<T>> call) {
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		call.accept(value -> result.set(new Object[] { value }));
		idleUntil(() -> result.get() != null);
		@SuppressWarnings("unchecked")
		T value = (T) result.get()[0];
		return value;
	}

	/**
	 * Joins uid, user name and last-message content, so a box only matches if its user and message
	 * come back with it.
	 */
	private static List<String> uids(List<MsgBox> boxes) {
		List<String> uids = new ArrayList<String>();
		for (MsgBox box : boxes) {
			uids.add(box.getUid() + ":" + box.getUser().getName() + ":" + box.getMessage().getContent());
		}
		return uids;
	}

	@Test
	public void messageBoxesComeBackByPageUnreadFirstAndAreMarkedReadAndDeleted() {
		long now = System.currentTimeMillis();
		// Only box 2 has isRead 0, and it is the one counted unread. Page 1 of size 2 is box 2,
		// then box 3, the newer of the two read boxes (now-1000 against now-3000). Page 2 holds
		// box 1, and page 3 is past all three boxes, so it comes back null rather than as an empty
		// list.
		saveBoxes(box(1, 1, now - 3000), box(2, 0, now - 2000), box(3, 1, now - 1000));

		assertEquals(Arrays.asList("2:user2:text last2", "3:user3:text last3"),
				uids(this.<List<MsgBox>>read(cb -> db.getAllMsgBoxList(1, 2, cb))));
		assertEquals(Arrays.asList("1:user1:text last1"), uids(this.<List<MsgBox>>read(cb -> db.getAllMsgBoxList(2, 2, cb))));
		assertNull(this.<List<MsgBox>>read(cb -> db.getAllMsgBoxList(3, 2, cb)));
		assertEquals(Integer.valueOf(1), this.<Integer>read(db::getAllUnreadMsgBoxCount));
		assertEquals(true, db.isInitMsgBox());

		db.setRead(2);
		// setRead takes no callback, so the test re-reads the unread count until it drops to 0.
		idleUntil(() -> Integer.valueOf(0).equals(this.<Integer>read(db::getAllUnreadMsgBoxCount)));

		final AtomicReference<Boolean> deleted = new AtomicReference<Boolean>(false);
		db.deleteMsgBox("3", () -> deleted.set(true));
		idleUntil(deleted::get);
		// Three boxes minus the deleted box "3" leaves a total of 2.
		assertEquals(Integer.valueOf(2), this.<Integer>read(db::getMsgBoxTotalCount));
	}

	@Test
	public void conversationComesBackByPageInDateOrderAndAKnownMessageIsNotAddedTwice() {
		ArrayList<Message> messages = new ArrayList<Message>();
		// Five messages, m5 at 5000 down to m1 at 1000, saved newest first. Page 1 of size 2 is
		// the two newest, m4 and m5, in ascending date order; page 2 steps back to m2 and m3.
		for (int i = 5; i >= 1; i--) {
			messages.add(message("m" + i, 1000L * i));
		}
		final AtomicReference<Boolean> saved = new AtomicReference<Boolean>(false);
		db.saveMsg(user(7), "5000", messages, () -> saved.set(true));
		idleUntil(saved::get);

		assertEquals(Arrays.asList("m4", "m5"), ids(this.<List<Message>>read(cb -> db.getUserMsgList(7, 1, 2, cb))));
		assertEquals(Arrays.asList("m2", "m3"), ids(this.<List<Message>>read(cb -> db.getUserMsgList(7, 2, 2, cb))));
		// The string passed to saveMsg is what getLastMsgId returns for user 7.
		idleUntil(() -> "5000".equals(this.<String>read(cb -> db.getLastMsgId(7, cb))));

		// the same message again, as a chat screen saves what it has just sent
		final AtomicReference<Boolean> again = new AtomicReference<Boolean>(false);
		// messages.get(0) is m5, which is already stored; the count stays at 5 because a message
		// with a known id is not stored a second time.
		db.saveMessage(messages.get(0), user(7), () -> again.set(true));
		idleUntil(again::get);
		assertEquals(Integer.valueOf(5), this.<Integer>read(cb -> db.getAllMsgCount(7, cb)));
	}

	private static List<String> ids(List<Message> messages) {
		List<String> ids = new ArrayList<String>();
		for (Message message : messages) {
			ids.add(message.getId());
		}
		return ids;
	}

	@Test
	public void boxesOlderThanThirtyDaysAreDeletedOnLogin() {
		long now = System.currentTimeMillis();
		// Box 1 is 31 days old, past the 30-day limit, and box 2 is 29 days old, inside it.
		saveBoxes(box(1, 1, now - 31 * DAY), box(2, 1, now - 29 * DAY));

		// No completion callback; the read that follows is expected to see only box 2.
		db.deleteOldMails();

		List<MsgBox> left = this.<List<MsgBox>>read(cb -> db.getAllMsgBoxList(1, 10, cb));
		assertEquals(1, left.size());
		assertEquals("2", left.get(0).getUid());
	}
}
