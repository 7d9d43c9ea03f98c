/*
 * Drives HomeActivity first as a visitor and then as a logged-in user. It covers the tabs, the
 * place title, the badge sum, where the left, right and title controls lead in each state, a
 * double tap on the title, the two-press exit, and the drawer. Robolectric's main looper only
 * advances when told to and nothing draws, so tap and slide advance time themselves. Started
 * activities are read one at a time through startedClass.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.listener.EventTopicRefresh;
import com.app.listener.UpdateMsgCountEvent;
import com.app.listener.UpdateNewTopicCountEvent;
import com.app.model.Image;
import com.app.ui.fragment.MyFragment;
import com.app.ui.fragment.NearFragment;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends TestSupport {

	/** Hears the feed's refresh request, as the nearby feed does. */
	public static class RefreshListener {
		final AtomicInteger heard = new AtomicInteger();

		public void onEventMainThread(EventTopicRefresh event) {
			// Only events with isRefresh true are counted.
			if (event.isRefresh()) {
				heard.incrementAndGet();
			}
		}
	}

	/** A tap on the view, as a finger makes it: down, then up 50 ms later. */
	private static void tap(View view) {
		// Both events share one down time, with the up 50 ms later; idling 50 ms after each lets
		// handlers that were posted with a delay run.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets the drawer's slide run, a frame at a time, as drawing the screen would. */
	private static void slide(DrawerLayout drawer) {
		// 60 frames of 16 ms is 960 ms; calling computeScroll after each frame advances the
		// drawer's settle animation as drawing would.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/** The device's place, as the splash leaves it for Home. */
	private static void atZhongguancun() {
		// Both the device location and the saved latitude and longitude are set, so the title can
		// be expected to show the fixed place name.
		placeDevice(39.9834, 116.3162);
		BasePreferences.getInstance().setLatitude(39.9834f);
		BasePreferences.getInstance().setLongitude(116.3162f);
	}

	private static String startedClass(HomeActivity activity) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start
		// only.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static Fragment tabContent(HomeActivity activity, Class<?> type) {
		// The tab contents are children of the fragment in tab_bar_fragment; an AssertionError is
		// thrown when no child has the requested type.
		for (Fragment fragment : activity.getSupportFragmentManager().findFragmentById(R.id.tab_bar_fragment)
				.getChildFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return fragment;
			}
		}
		throw new AssertionError("no " + type);
	}

	@Test
	public void aVisitorSeesTheTabsThePlaceTheBadgeAndLogsInFromTheButtonsAndLeavesWithTwoBacks() {
		atZhongguancun();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = controller.get();
		TextView title = (TextView) activity.findViewById(R.id.title_name);
		idleUntil(() -> "北京·中关村".equals(title.getText().toString()));

		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.tabs_rg);
		assertEquals(2, tabs.getChildCount());
		assertTrue(!tabContent(activity, NearFragment.class).isHidden());
		// Tab 1 shows MyFragment and hides NearFragment; clicking tab 0 afterwards puts the screen
		// back on the nearby tab for the later steps.
		tabs.getChildAt(1).findViewById(R.id.tab_rb).performClick();
		assertTrue(tabContent(activity, NearFragment.class).isHidden() && !tabContent(activity, MyFragment.class).isHidden());
		tabs.getChildAt(0).findViewById(R.id.tab_rb).performClick();

		EventBusHelper.getDefault().post(new UpdateMsgCountEvent(2));
		EventBusHelper.getDefault().post(new UpdateNewTopicCountEvent(1));
		TextView badge = (TextView) tabs.getChildAt(1).findViewById(R.id.tab_new_msg_num);
		// The badge on tab 1 is the sum of 2 unread messages and 1 new comment: 2 + 1 = 3.
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// For a visitor the right button opens ReleaseTopicActivity and the left button opens
		// LoginActivity.
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals(ReleaseTopicActivity.class.getName(), startedClass(activity));
		activity.findViewById(R.id.btn_left).performClick();
		assertEquals(LoginActivity.class.getName(), startedClass(activity));
		tap(title);
		// After 400 ms with no second tap, the tap counts as a single tap, and for a visitor it
		// also leads to LoginActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(LoginActivity.class.getName(), startedClass(activity));

		RefreshListener refresh = new RefreshListener();
		EventBusHelper.getDefault().register(refresh);
		try {
			// Two taps 100 ms apart count as a double tap and must produce exactly one refresh
			// event.
			tap(title);
			tap(title);
			assertEquals(1, refresh.heard.get());
		} finally {
			EventBusHelper.getDefault().unregister(refresh);
		}

		// The first back shows the press-again toast; the second starts an intent with exit_flag
		// 1, and delivering it through newIntent makes Home finish.
		activity.onBackPressed();
		assertEquals("再按一次后退键退出应用", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		Intent exit = shadowOf(activity).getNextStartedActivity();
		assertEquals(1, exit.getIntExtra("exit_flag", 0));
		controller.newIntent(exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aUsersLeftButtonOpensTheDrawerBackClosesItAndTheTitleChangesThePlace() {
		atZhongguancun();
		logIn("阿花");
		Image icon = new Image();
		icon.setThumbnailUrl("http://storage.example:8080/files/image/none.png");
		BaseApplication.getInstance().getCurrentUser().setIcon(icon);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.title_name);
		idleUntil(() -> "北京·中关村".equals(title.getText().toString()));

		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		activity.findViewById(R.id.btn_left).performClick();
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		// With the drawer open, back closes the drawer instead of leaving the screen.
		activity.onBackPressed();
		slide(drawer);
		assertTrue(!drawer.isDrawerOpen(Gravity.LEFT));

		tap(title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// For a logged-in user, a single tap on the title opens NearbyUpdateAddressActivity to
		// change the place.
		assertEquals(NearbyUpdateAddressActivity.class.getName(), startedClass(activity));
	}
}
