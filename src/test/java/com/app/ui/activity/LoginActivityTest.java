/*
 * Drives the login screen through its SMS-code flow and its refusals. The success test registers a
 * listener on the app's event bus before the screen opens. It then asks for a code, reads back the
 * code `standIn` recorded for that phone, submits it and waits for the screen to finish. The
 * current user then carries the phone, and the listener has heard exactly one login event. The
 * second test checks the order of validation: phone first, then code, then a wrong code that the
 * server must reject.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.app.BaseApplication;
import com.app.R;
import com.app.TestSupport;
import com.app.listener.EventLoginSuccess;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestSupport {

	/** Hears the login event, as the other screens do. */
	public static class LoginListener {
		final AtomicInteger heard = new AtomicInteger();

		/**
		 * The bus calls this for each login event; the count lets the test prove the event arrives
		 * exactly once.
		 */
		public void onEventMainThread(EventLoginSuccess event) {
			heard.incrementAndGet();
		}
	}

	@Test
	public void smsCodeLogsInSetsTheUserTellsTheScreensAndCloses() {
		LoginListener listener = new LoginListener();
		EventBusHelper.getDefault().register(listener);
		try {
			LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			String phone = newPhone();
			((EditText) activity.findViewById(R.id.login_input_phone)).setText(phone);
			activity.findViewById(R.id.login_get_verify_code).performClick();
			idleUntil(() -> standIn.lastSmsCode(phone) != null);
			((EditText) activity.findViewById(R.id.login_input_verify_code)).setText(standIn.lastSmsCode(phone));
			activity.findViewById(R.id.btn_submit).performClick();

			idleUntil(activity::isFinishing);
			assertEquals(phone, BaseApplication.getInstance().getCurrentUser().getPhone());
			assertEquals(1, listener.heard.get());
		} finally {
			// Unregistered in finally so a failing assertion does not leave the listener on the
			// shared bus for later tests.
			EventBusHelper.getDefault().unregister(listener);
		}
	}

	@Test
	public void emptyFieldsAndAWrongCodeAreRefused() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

		String phone = newPhone();
		((EditText) activity.findViewById(R.id.login_input_phone)).setText(phone);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.login_get_verify_code).performClick();
		idleUntil(() -> standIn.lastSmsCode(phone) != null);
		// Uses 10000 minus the real code, e.g. 1234 gives 8766, so the server is sent a different
		// number.
		String wrong = String.valueOf(10000 - Integer.parseInt(standIn.lastSmsCode(phone)));
		((EditText) activity.findViewById(R.id.login_input_verify_code)).setText(wrong);
		activity.findViewById(R.id.btn_submit).performClick();
		idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!activity.isFinishing() && BaseApplication.getInstance().getCurrentUser() == null);
	}
}
