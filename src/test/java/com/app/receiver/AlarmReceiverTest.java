/*
 * Covers AlarmReceiver's polling cycle. alarm() delivers the loop action straight to a new
 * receiver, which schedules the next alarm and fetches new private messages, comments and pushes.
 * inFront sets the process importance the tests rely on: with the process cached, the results
 * become notifications; with it in the foreground, they become EventBus events for the open
 * screens. Notifications are read back by id, and their tap targets are replayed by building the
 * activities by hand. The last test checks the other broadcasts and the services that put the
 * alarm back after it has been cancelled.
 */
package com.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.listener.RefreshMsgBoxEvent;
import com.app.listener.UpdateMsgCountEvent;
import com.app.listener.UpdateNewTopicCountEvent;
import com.app.model.Topic;
import com.app.model.User;
import com.app.service.DfService;
import com.app.service.ScreenListenerServer;
import com.app.ui.activity.HomeActivity;
import com.app.ui.activity.TopicDetailActivity;
import com.app.ui.activity.WebViewActivity;
import com.app.ui.activity.WelcomeActivity;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest extends TestSupport {

	/** Hears what the poll tells the screens in front. */
	public static class ScreenListener {
		/**
		 * boxes counts refresh events; unread and comments start at -1 so that a count of 0 can be
		 * told apart from no event at all.
		 */
		final AtomicInteger boxes = new AtomicInteger();
		final AtomicInteger unread = new AtomicInteger(-1);
		final AtomicInteger comments = new AtomicInteger(-1);

		public void onEventMainThread(RefreshMsgBoxEvent event) {
			boxes.incrementAndGet();
		}

		public void onEventMainThread(UpdateMsgCountEvent event) {
			unread.set(event.getMsgCount());
		}

		public void onEventMainThread(UpdateNewTopicCountEvent event) {
			comments.set(event.getMsgCount());
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Replaces the process list with one entry for this package, either foreground or cached.
	 */
	private static void inFront(boolean front) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app().getPackageName();
		process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		processes.add(process);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	/** The poll's alarm goes off. */
	private static void alarm() {
		// Called directly on a new receiver instead of through a broadcast, so the receiver's
		// synchronous part has run when this returns.
		new AlarmReceiver().onReceive(app(), new Intent("com.yy.LOOP_NOTIFICATION"));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static Notification notice(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Gets the intent inside the notification's PendingIntent, which is what a tap would launch.
	 */
	private static Intent tapTarget(Notification notice) {
		return shadowOf(notice.contentIntent).getSavedIntent();
	}

	@Test
	public void inTheBackThePollPostsNoticesThatOpenTheRightScreens() throws Exception {
		Other friend = new Other("老友");
		logIn("我自己");
		User me = BaseApplication.getInstance().getCurrentUser();
		com.app.model.Image icon = new com.app.model.Image();
		icon.setThumbnailUrl("http://storage.example:8080/files/image/none.png");
		me.setIcon(icon);
		// The topic belongs to the current user, so the friend's comment on it is a new comment
		// for that user.
		Topic mine = releaseTopic("周末去哪玩", 39.98f, 116.31f);
		inFront(false);

		friend.sends(me.getId(), "在吗");
		friend.comments(mine.getId(), "我也去");
		alarm();
		// Checked without idling: the next alarm is already scheduled before any network answer
		// arrives.
		assertNotNull(alarms().peekNextScheduledAlarm());
		// Id 1 is the private-message notice and id 2 is the comment notice; the wait needs both.
		idleUntil(() -> notice(1) != null && notice(2) != null);
		assertEquals(app().getString(R.string.app_name), notice(1).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您有1条新私信，请注意查看!", String.valueOf(notice(1).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("privateMsg", tapTarget(notice(1)).getStringExtra("from"));
		assertEquals("您有1条新评论，请注意查看!", String.valueOf(notice(2).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(WelcomeActivity.class.getName(), tapTarget(notice(2)).getComponent().getClassName());

		String page = "http://api.example:8080/news/1.html";
		// A push of type 1 that carries a page URL and topic id 0.
		standIn.queuePush(1, "看看附近新开的店", page, 0);
		alarm();
		idleUntil(() -> notice(3) != null);
		Intent pushedPage = tapTarget(notice(3));
		assertEquals("webview", pushedPage.getStringExtra("from"));
		// the tap: splash, then Home, then the page
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(pushedPage)).setup().get();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		// The web view must have loaded exactly the pushed URL.
		assertEquals(page, shadowOf((WebView) webView.findViewById(R.id.webview)).getLastLoadedUrl());

		// A push of type 3 that carries the user's topic id and no URL; tapping it should open the
		// topic.
		standIn.queuePush(3, "大家都在聊这个话题", null, mine.getId());
		alarm();
		idleUntil(() -> notice(4) != null);
		HomeActivity home2 = Robolectric.buildActivity(HomeActivity.class, new Intent(tapTarget(notice(4)))).setup().get();
		Intent topic = shadowOf(home2).getNextStartedActivity();
		assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		// The topic id passes through Home to the detail screen as "topicId".
		assertEquals(mine.getId(), topic.getLongExtra("topicId", 0));
	}

	@Test
	public void inFrontThePollUpdatesTheBadgesAndTheMessageListAndAsksAgainAtTheFrontInterval() {
		Other friend = new Other("小伙伴");
		logIn("前台用户");
		inFront(true);
		friend.sends(BaseApplication.getInstance().getCurrentUser().getId(), "快看消息");
		ScreenListener screens = new ScreenListener();
		EventBusHelper.getDefault().register(screens);
		try {
			long before = System.currentTimeMillis();
			alarm();
			// getMsgBoxLoopTime is in seconds, hence the × 1000. The alarm is scheduled during
			// alarm(), so its due time lies between before+interval and now+interval; at 30 s, for
			// example, that is 30,000 ms after the call.
			long due = alarms().peekNextScheduledAlarm().triggerAtTime;
			long interval = BasePreferences.getInstance().getMsgBoxLoopTime() * 1000L;
			assertTrue(due >= before + interval && due <= System.currentTimeMillis() + interval);
			// In front: one box refresh, an unread count of 1 for the one message sent, and a
			// comment count of 0 that is still posted as an event.
			idleUntil(() -> screens.boxes.get() == 1 && screens.unread.get() == 1 && screens.comments.get() == 0);
		} finally {
			// Unregistering in finally keeps a failed wait from leaving the listener on the shared
			// bus for later tests.
			EventBusHelper.getDefault().unregister(screens);
		}
	}

	@Test
	public void aVisitorsPollInFrontOpensNoScreen() {
		// No logIn here, so the poll runs for a visitor.
		inFront(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AtomicInteger polled = new AtomicInteger();
		// Counts finished requests whose URL ends in getMsgBoxList; waiting for exactly one makes
		// sure the poll has finished before the check that Home opened nothing.
		BaseApplication.getInstance().getRequestQueue().addRequestFinishedListener(
				request -> polled.addAndGet(request.getUrl().endsWith("getMsgBoxList") ? 1 : 0));
		alarm();
		idleUntil(() -> polled.get() == 1);
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void theNetworkBootAClockChangeAndTheServicesReArmThePoll() {
		BasePreferences pref = BasePreferences.getInstance();
		pref.setOpenLoopPush(false);
		// The connectivity broadcast turns loop push back on and arms the alarm.
		new AlarmReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(pref.isOpenLoopPush());
		assertNotNull(alarms().peekNextScheduledAlarm());

		new AlarmReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(alarms().peekNextScheduledAlarm());

		// The service is created before the alarm is cancelled and the clock-change broadcast is
		// sent; after the looper delivers the broadcast, the alarm is expected back.
		Robolectric.buildService(ScreenListenerServer.class).create();
		AlarmReceiver.stopNotificationAlarm();
		assertEquals(null, alarms().peekNextScheduledAlarm());
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		idleUntil(() -> alarms().peekNextScheduledAlarm() != null);

		// a service that starts (or stops) asks for the keep-alive services to be started again
		AlarmReceiver.stopNotificationAlarm();
		Robolectric.buildService(DfService.class).create();
		idleUntil(() -> alarms().peekNextScheduledAlarm() != null);
		// Creating DfService schedules an RTC_WAKEUP alarm whose operation starts a service.
		ShadowAlarmManager.ScheduledAlarm restart = alarms().peekNextScheduledAlarm();
		assertTrue(shadowOf(restart.operation).isServiceIntent());
		assertEquals(AlarmManager.RTC_WAKEUP, restart.type);
	}
}
