/*
 * Polls the server for new private messages and topic notices on a self-rearming one-shot alarm,
 * and turns the results into in-app events or system notifications. onReceive clears the loop-push
 * preference when the network is lost and sets it when a network appears. On boot or the loop
 * action it re-arms the alarm, and the loop action also runs getNotification, which sends the
 * requests with this receiver as the callback. analysisObj stores the returned time cursors, saves
 * messages to the database, and then either posts EventBus events in the foreground or calls
 * doShowNotification. refreshLoopMsg lets other code force a poll, throttled to once per two
 * seconds.
 */
package com.app.receiver;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.Constants;
import com.app.db.YouYuanDb;
import com.app.listener.RefreshMsgBoxEvent;
import com.app.listener.UpdateMsgCountEvent;
import com.app.listener.UpdateNewTopicCountEvent;
import com.app.model.Aps;
import com.app.model.MsgBox;
import com.app.model.TopicNotify;
import com.app.model.User;
import com.app.model.request.CheckNotifyRequest;
import com.app.model.request.GetMsgBoxListRequest;
import com.app.model.response.CheckNotifyResponse;
import com.app.model.response.GetMsgBoxListResponse;
import com.app.ui.activity.HomeActivity;
import com.app.ui.activity.WelcomeActivity;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;

import java.util.ArrayList;

/**
 * 轮询通知接收器
 * 
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AlarmReceiver extends BroadcastReceiver implements
		ResponeCallBack {

	/**
	 * Request code shared by startNotificationAlarm and stopNotificationAlarm; together with the
	 * identical class and action it makes both build the same PendingIntent, which is what lets
	 * cancel find the alarm that set scheduled.
	 */
	public static final int NOTIFICATION_REQUEST_CODE = 20;

	/**
	 * Log tag also used by DfReceiver and TimeChangeReceiver, so all polling logs can be filtered
	 * together.
	 */
	public static final String LOOP_TAG = "loop";

	// 离上次刷新轮询消息时间相差多少毫秒，不低于此值
	private static final long lastIntervalTime = 2 * 1000;

	/**
	 * Each notice type is used both as the notification id and as the activity PendingIntent
	 * request code, so a new notice of one type replaces the previous one of that type.
	 */
	private static final int PUSH_PRIVATE_MSG_TYPE_NOTICE = 1;
	private static final int PUSH_TOPIC_COMMENT_TYPE_NOTICE = 2;
	private static final int PUSH_RECOMMEND_URL_TYPE_NOTICE = 3;
	private static final int PUSH_TOPIC_TYPE_NOTICE = 4;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (LogUtils.DEBUG) {
			LogUtils.w(LOOP_TAG, "AlarmReceiver action " + action);
		}
		BasePreferences pref = BasePreferences.getInstance();

		// Only a change that leaves a usable network re-arms polling, and only while the flag is
		// off, so repeated connectivity broadcasts do not reschedule; losing the network clears
		// the flag and returns before any poll, while an already scheduled alarm stays set.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				String name = info.getTypeName();
				if (LogUtils.DEBUG) {
					LogUtils.w(LOOP_TAG, "当前网络名称：" + name);
				}
				// 开启轮询
				if (!pref.isOpenLoopPush()) {
					startNotificationAlarm();
					pref.setOpenLoopPush(true);
				}

			} else {
				if (LogUtils.DEBUG) {
					LogUtils.w(LOOP_TAG, "网络状态已经改变，没有可用网络");
				}
				pref.setOpenLoopPush(false);
				return;
			}

		}

		if (LogUtils.DEBUG) {
			LogUtils.w(LOOP_TAG, "AlarmReceiver 是否开启轮询取信isOpenLoopPush："
					+ pref.isOpenLoopPush());
		}

		// A connectivity broadcast that passed the check above matches neither branch here; boot
		// only re-arms, while the loop action re-arms first so the next poll is scheduled even if
		// this poll's requests fail, since onFailure does nothing.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

			startNotificationAlarm();

		} else if (Constants.RECEIVER_LOOP_NOTIFICATION.equals(action)) {
			startNotificationAlarm();
			getNotification();
		}
	}

	/**
	 * 开启轮询
	 */
	public static void startNotificationAlarm() {
		BasePreferences pref = BasePreferences.getInstance();
		// Interval, in seconds, is chosen from foreground state at scheduling time, so moving
		// between foreground and background takes effect only at the next rescheduling.
		long interval = Tools.isRunningForeground() ? pref.getMsgBoxLoopTime()
				: pref.getPushLoopTime();
		startNotificationAlarm(interval);
	}

	/**
	 * Arms a single non-repeating RTC alarm; for example, interval 60 fires about 60000 ms from
	 * now, and because the PendingIntent matches, a new call replaces the pending alarm rather
	 * than adding a second one.
	 */
	public static void startNotificationAlarm(long interval) {

		Context mContext = BaseApplication.getInstance();

		Intent requestIntent = new Intent();
		requestIntent.setClass(mContext, AlarmReceiver.class);
		requestIntent.setAction(Constants.RECEIVER_LOOP_NOTIFICATION);
		if (LogUtils.DEBUG) {
			// Element 1 of the stack trace is the caller of this method, so the debug log records
			// who scheduled the alarm.
			StackTraceElement[] stackTrace = new Throwable().getStackTrace();
			String flag = stackTrace[1].getFileName() + "->"
					+ stackTrace[1].getMethodName() + "->"
					+ stackTrace[1].getLineNumber() + ":";
			String output = String.format("[%s] %s", flag,
					"AlarmReceiver action " + requestIntent.getAction()
							+ ", interval " + interval
							+ ", isRunningForeground "
							+ Tools.isRunningForeground());
			LogUtils.d(LOOP_TAG, output);
		}

		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
				NOTIFICATION_REQUEST_CODE, requestIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
				+ interval * 1000, pendingIntent);

	}

	/**
	 * 关闭轮询
	 */
	public static void stopNotificationAlarm() {

		if (LogUtils.DEBUG) {
			StackTraceElement[] stackTrace = new Throwable().getStackTrace();
			String flag = stackTrace[1].getFileName() + "->"
					+ stackTrace[1].getMethodName() + "->"
					+ stackTrace[1].getLineNumber() + ":";
			String output = String.format("[%s] %s", flag,
					"AlarmReceiver stopNotificationAlarm 关闭轮询 ");
			LogUtils.d(LOOP_TAG, output);
		}

		Context mContext = BaseApplication.getInstance();
		Intent intent = new Intent();
		intent.setClass(mContext, AlarmReceiver.class);
		intent.setAction(Constants.RECEIVER_LOOP_NOTIFICATION);
		// This must match the intent built in startNotificationAlarm (class, action and request
		// code) or cancel would not match the scheduled alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
				NOTIFICATION_REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);

	}

	/**
	 * 手动刷新轮询数据
	 */
	public static void refreshLoopMsg() {

		BaseApplication application = BaseApplication.getInstance();
		long lastRefreshMsgTime = application.getLastRefreshMsgTime();
		if (LogUtils.DEBUG) {

			LogUtils.d(LOOP_TAG, "上一次刷新轮询消息时间：" + lastRefreshMsgTime);
		}

		// Throttle: with the last refresh at 10000 ms and now at 11500 ms, the gap is 1500 < 2000,
		// so it returns without touching the alarm.
		if ((System.currentTimeMillis() - application
				.getLastRefreshMsgTime()) < lastIntervalTime) {
			if (LogUtils.DEBUG) {

				LogUtils.d(LOOP_TAG, "距离上次请求轮询时间小于：" + lastIntervalTime);
			}
			return;

		}

		// Cancelling before the request and re-arming at the end restarts the interval, so the
		// next automatic poll comes a full interval after this manual one.
		stopNotificationAlarm();

		application.setLastRefreshMsgTime(System.currentTimeMillis());

		// The request is sent only for a logged-in user with a nonzero id, but the alarm is
		// re-armed in either case.
		boolean isCheckCurrentUser = isCheckCurrentUser();
		if (isCheckCurrentUser) {
			BasePreferences pref = BasePreferences.getInstance();
			GetMsgBoxListRequest request = new GetMsgBoxListRequest(
					pref.getLastMsgTime(), 1, 200);
			// An anonymous callback is needed because this method is static and has no receiver
			// instance; only onSuccess acts, so failures are silently dropped.
			RequestApiData.getInstance().getMsgBoxList(request,
					GetMsgBoxListResponse.class, new ResponeCallBack() {

						@Override
						public void onSuccess(String apiName, Object object) {
							analysisObj(apiName, object);

						}

						@Override
						public void onResponeStart(String apiName) {
						}

						@Override
						public void onLoading(String apiName, long count,
								long current) {
						}

						@Override
						public void onFailure(String apiName, Throwable t,
								int errorNo, String strMsg) {
						}

					});
		}

		startNotificationAlarm();
	}

	/**
	 * The message-box request goes out only while loop push is on, but the check-notify request is
	 * always sent; both are keyed by the stored last message time.
	 */
	private void getNotification() {
		BasePreferences pref = BasePreferences.getInstance();

		if (LogUtils.DEBUG) {
			LogUtils.i(LOOP_TAG, "是否开启轮询推送：" + pref.isOpenLoopPush());
		}

		if (pref.isOpenLoopPush()) {
			GetMsgBoxListRequest request = new GetMsgBoxListRequest(
					pref.getLastMsgTime(), 1, 200);
			RequestApiData.getInstance().getMsgBoxList(request,
					GetMsgBoxListResponse.class, this);
		}

		// 检测最新话题评论消息
		CheckNotifyRequest request = new CheckNotifyRequest(
				pref.getLastMsgTime());
		RequestApiData.getInstance().checkNotify(request,
				CheckNotifyResponse.class, this);
	}

	@Override
	public void onResponeStart(String apiName) {
	}

	@Override
	public void onLoading(String apiName, long count, long current) {

	}

	@Override
	public void onSuccess(String apiName, Object object) {
		analysisObj(apiName, object);
	}

	/**
	 * Static so both the instance callback and refreshLoopMsg's anonymous callback can share it;
	 * it dispatches on apiName, and an unknown name or an unexpected response type does nothing.
	 */
	private static void analysisObj(String apiName, Object object) {
		if ("getMsgBoxList".equals(apiName)) {
			if (object instanceof GetMsgBoxListResponse) {
				GetMsgBoxListResponse response = (GetMsgBoxListResponse) object;
				BasePreferences pref = BasePreferences.getInstance();
				// 更新最后一次轮询的时间
				String lastTime = response.getLastTime();

				// An empty timestamp keeps the previous cursor, so the next poll asks from the
				// same point again.
				if (!StringUtils.isEmpty(lastTime)) {
					pref.setLastMsgTime(lastTime);
				}
				// 获取最新私信，并且做相应的处理
				ArrayList<MsgBox> listMsgBox = response.getListMsgBox();

				if (listMsgBox != null && listMsgBox.size() > 0) {

					// The cursor was already advanced above, so if loop push is off here, the
					// messages in this response are not saved and will not be asked for again.
					final YouYuanDb db = YouYuanDb.getInstance();

					// 保存私信
					if (pref.isOpenLoopPush()) {

						// 保存轮询消息

						db.saveMessageBoxAsync(listMsgBox,
								new YouYuanDb.ISaveOkListener() {

									@Override
									public void onSaveOk() {
										// After the save finishes, a visible app refreshes its
										// message box, and then the unread total is read
										// asynchronously.
										if (Tools.isRunningForeground()) {
											EventBusHelper.getDefault().post(
													new RefreshMsgBoxEvent());
										}
										db.getAllUnreadMsgBoxCount(new YouYuanDb.IGetDBCallBack<Integer>() {

											@Override
											public void callBack(Integer cout) {
												// The count covers all unread messages, not only the
												// new ones; with 3 older unread and 2 new, the alert
												// says 5. In the foreground it posts the count,
												// plays a sound and vibrates for 100 ms instead of
												// notifying.
												if (cout > 0) {

													if (Tools
															.isRunningForeground()) {
														EventBusHelper.getDefault()
																.post(new UpdateMsgCountEvent(
																		cout));
														Tools.playMusic(true,
																"music/yy_app_ms.mp3");
														Tools.Vibrate(100L);

													} else {

														String text = "您有"
																+ cout
																+ "条新私信，请注意查看!";
														doShowNotification(
																PUSH_PRIVATE_MSG_TYPE_NOTICE,
																text, null);

													}
												}

											}
										});

									}
								});

					}

				}

			}
		} else if ("checkNotify".equals(apiName)) {
			if (object instanceof CheckNotifyResponse) {
				CheckNotifyResponse response = (CheckNotifyResponse) object;
				// 更新最新动态时间戳
				TopicNotify topicNotify = response.getTopicNotify();
				// Shared with the aps branch below, which overwrites it with the alert text.
				String text;
				if (topicNotify != null) {

					String lastTime = topicNotify.getLastTime();

					if (!StringUtils.isEmpty(lastTime)) {
						BasePreferences pref = BasePreferences.getInstance();
						pref.setNewTopicLastTime(lastTime);
					}

					// 显示或者更新通知
					int newNum = topicNotify.getNewNum();
					// The foreground event is posted even for zero, so the UI can reset its badge;
					// a background notification appears only for a positive count.
					if (Tools.isRunningForeground()) {
						UpdateNewTopicCountEvent event = new UpdateNewTopicCountEvent(
								newNum);
						EventBusHelper.getDefault().post(event);

					} else {

						if (newNum > 0) {

							text = "您有" + newNum + "条新评论，请注意查看!";
							doShowNotification(
									PUSH_TOPIC_COMMENT_TYPE_NOTICE, text, null);
						}
					}

				}

				// 显示推荐网址通知
				Aps aps = response.getAps();
				// Only aps type 1 (URL, passed as a String) and type 3 (topic id, later cast to
				// Long) produce a notification; other types are ignored.
				if (aps != null) {
					int type = aps.getType();
					text = aps.getAlert();
					if (type == 1) {
						doShowNotification(PUSH_RECOMMEND_URL_TYPE_NOTICE,
								text, aps.getUrl());
					} else if (type == 3) {
						doShowNotification(PUSH_TOPIC_TYPE_NOTICE, text,
								aps.getId());
					}
				}

			}
		}
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {

	}

	/**
	 * 检测当前用户信息
	 * 
	 * @return
	 */
	private static boolean isCheckCurrentUser() {
		// A user with id 0 counts as not logged in.
		BaseApplication application = BaseApplication.getInstance();
		User user = application.getCurrentUser();
		return user != null && user.getId() != 0;
	}

	/**
	 * Builds and posts a notification whose tap target depends on type; the text is parsed as
	 * HTML. Any exception is printed and swallowed, and nothing is posted if loop push was turned
	 * off meanwhile.
	 */
	static void doShowNotification(int type, String text, Object object) {

		// 通知的图标
		int icon = R.drawable.ic_launcher;

		try {

			Notification notification = new Notification();
			Context context = BaseApplication.getInstance();
			String title = context.getString(R.string.app_name);// 通知的标题

			Intent intent = new Intent();

			switch (type) {
			case PUSH_PRIVATE_MSG_TYPE_NOTICE:

				// Background entry goes through WelcomeActivity with a cleared task, and the
				// "from" extra tells it which screen the notice is about.
				intent.setClass(context, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("from", "privateMsg");

				break;
			case PUSH_TOPIC_COMMENT_TYPE_NOTICE:
				intent.setClass(context, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("from", "topicComment");

				break;
			case PUSH_RECOMMEND_URL_TYPE_NOTICE:// 推荐网址

				// The URL notice targets WelcomeActivity when the app is in the background and
				// HomeActivity when it is visible; it fills the intent only when the payload is a
				// String.
				if (object instanceof String) {
					if (!Tools.isRunningForeground()) {
						intent.setClass(context, WelcomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					} else {
						intent.setClass(context, HomeActivity.class);
					}
					intent.putExtra("url", (String) object);

					intent.putExtra("from", "webview");
				}
				break;
			case PUSH_TOPIC_TYPE_NOTICE:

				if (!Tools.isRunningForeground()) {
					intent.setClass(context, WelcomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					intent.setClass(context, HomeActivity.class);
				}
				intent.putExtra("topicId", (Long) object);
				intent.putExtra("from", "topicDetail");
				break;

			default:
				break;
			}

			notification.icon = icon;
			notification.tickerText = Html.fromHtml(text);
			notification.when = System.currentTimeMillis();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			PendingIntent contentIntent = PendingIntent.getActivity(context,
					type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Tools.setAlarmParams(notification);
			BasePreferences pref = BasePreferences.getInstance();
			if (pref.isOpenLoopPush()) {
				NotificationManager mn = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// recoverBuilder copies the icon, ticker, time and flags set above into a builder,
				// which then adds the title, text and tap intent.
				notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title)
						.setContentText(Html.fromHtml(text)).setContentIntent(contentIntent).build();

				// Uses type as the id, so this replaces any shown notification of the same type.
				mn.notify(type, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
