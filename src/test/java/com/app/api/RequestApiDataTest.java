/*
 * Checks that RequestApiData hands each getUserInfo answer to the callback passed with that same
 * call, even while two calls of the same kind are outstanding. It also checks that cancelAllTask,
 * given a callback, keeps that callback from ever receiving its answer. The TestSupport helpers do
 * the setup: Other creates a second account, logIn sets the current user, callback(ref) fills an
 * AtomicReference with the response, and idleUntil runs queued work until its condition holds.
 */
package com.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.app.BaseApplication;
import com.app.TestSupport;
import com.app.model.request.GetUserInfoRequest;
import com.app.model.response.GetUserInfoResponse;
import com.app.util.net.ResponeCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestApiDataTest extends TestSupport {

	@Test
	public void twoCallsOfOneNameEachAnswerTheirOwnCaller() {
		// The second account exists before anyone logs in, and its id is what the second call asks
		// for, so each answer can be matched to its caller by the user id it carries.
		long other = new Other("乙").user.getId();
		logIn("甲");
		long me = BaseApplication.getInstance().getCurrentUser().getId();
		AtomicReference<Object> mine = new AtomicReference<Object>();
		AtomicReference<Object> theirs = new AtomicReference<Object>();
		// Both calls are issued before any idling, so both answers are outstanding together; the
		// asserts then require each reference to hold the user it asked for and not the other one.
		RequestApiData.getInstance().getUserInfo(new GetUserInfoRequest(me), GetUserInfoResponse.class, callback(mine));
		RequestApiData.getInstance().getUserInfo(new GetUserInfoRequest(other), GetUserInfoResponse.class, callback(theirs));
		idleUntil(() -> mine.get() != null && theirs.get() != null);
		assertEquals(me, ((GetUserInfoResponse) mine.get()).getUser().getId());
		assertEquals(other, ((GetUserInfoResponse) theirs.get()).getUser().getId());

		// a screen that cancels its calls on exit leaves nothing that takes the next screen's answer
		AtomicReference<Object> closed = new AtomicReference<Object>();
		AtomicReference<Object> next = new AtomicReference<Object>();
		ResponeCallBack closing = callback(closed);
		RequestApiData.getInstance().getUserInfo(new GetUserInfoRequest(me), GetUserInfoResponse.class, closing);
		// The cancel follows the request directly, with no idling between, so the answer for
		// closing cannot have been delivered yet.
		RequestApiData.getInstance().cancelAllTask(closing);
		RequestApiData.getInstance().getUserInfo(new GetUserInfoRequest(other), GetUserInfoResponse.class, callback(next));
		idleUntil(() -> next.get() != null);
		assertEquals(other, ((GetUserInfoResponse) next.get()).getUser().getId());
		// Checked only after the later call has been answered, so closed must still be empty even
		// though the queue has been run.
		assertNull(closed.get());
	}
}
