/*
 * Robolectric tests of the splash screen. With a device position placed, it stores the position
 * and the poll intervals that registerDevice answers with, and starts HomeActivity, passing on its
 * "from" extra. If it is destroyed before the position arrives, it does neither. With no position
 * and no reachable server, it still starts HomeActivity.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.TestSupport;
import com.app.constants.ConfigConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends TestSupport {

	/**
	 * The wait peeks without consuming the started Intent, so the following getNextStartedActivity
	 * still returns it.
	 */
	private static Intent homeStartedBy(WelcomeActivity activity) {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	@Test
	public void theSplashWaitsForThePositionRegistersKeepsTheIntervalsAndOpensHome() {
		placeDevice(39.9834, 116.3162);
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent().putExtra("from", "topicComment")).setup().get();
		Intent home = homeStartedBy(activity);
		assertEquals("topicComment", home.getStringExtra("from"));
		BasePreferences pref = BasePreferences.getInstance();
		assertEquals(39.9834f, pref.getLatitude(), 0.0001f);
		// 20, 10 and 60 are the msgBoxListSecondInterval, msgListSecondInterval and
		// pushLoopInterval that the backend's registerDevice answer sets.
		assertEquals(20, pref.getMsgBoxLoopTime());
		assertEquals(10, pref.getMsgListLoopTime());
		assertEquals(60, pref.getPushLoopTime());
		assertNotNull(BaseApplication.getInstance().getRegisterDeviceResponse());
	}

	@Test
	public void aSplashLeftBeforeThePositionComesRegistersAndOpensNothing() {
		placeDevice(39.9834, 116.3162);
		// A latitude of 1 is written first so that any later write of the placed position would
		// show in the assertion below.
		BasePreferences.getInstance().setLatitude(1f);
		// create() and destroy() run without idling, so anything posted to the main looper runs
		// only after the activity is gone; the idle() below then runs it.
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).create().destroy().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// the position, come late, is neither kept nor registered
		assertEquals(1f, BasePreferences.getInstance().getLatitude(), 0f);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutAPositionOrAServerHomeStillOpens() {
		String host = ConfigConstants.URL_HOST;
		// Port 1 on the loopback address has no server, so API calls fail. The finally block
		// restores the static host for the tests that follow.
		ConfigConstants.URL_HOST = "http://127.0.0.1:1/app/api/";
		try {
			homeStartedBy(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
			// No placeDevice call here, so the stored latitude is expected to stay 0.
			assertEquals(0f, BasePreferences.getInstance().getLatitude(), 0f);
		} finally {
			ConfigConstants.URL_HOST = host;
		}
	}
}
