/*
 * On the restart action, schedules wake-up alarms that start ScreenListenerServer and DfService
 * about 50 seconds later, reusing the received intent for both. Other actions are only logged.
 */
package com.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.service.DfService;
import com.app.service.ScreenListenerServer;
import com.app.util.LogUtils;

/**
 * 重新启动服务
 * 
 * 
 */
public class DfReceiver extends BroadcastReceiver {

	public final static String ACTION_RESTART_SERVICE = "com.app.dfreceiver.restart";

	// 重启间隔
	private static final int RESTART_SERVICE_TIME = 50000;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {

			String action = intent.getAction();
			if (LogUtils.DEBUG) {
				LogUtils.e(AlarmReceiver.LOOP_TAG, "DfReceiver action " + action);
			}

			if (ACTION_RESTART_SERVICE.equals(action)) {

				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				// The same intent object is retargeted for each service; because the component
				// differs, the two PendingIntents with request code 0 are distinct and both alarms
				// stay set.
				intent.setClass(context, ScreenListenerServer.class);
				PendingIntent pendingIntent = PendingIntent.getService(context,
						0, intent, 0);
				// RTC_WAKEUP wakes the device; 50000 ms puts the start about 50 seconds out.
				alarmManager.set(AlarmManager.RTC_WAKEUP, System
						.currentTimeMillis()
						+ RESTART_SERVICE_TIME, pendingIntent);

				intent.setClass(context, DfService.class);
				pendingIntent = PendingIntent.getService(context, 0, intent, 0);

				alarmManager.set(AlarmManager.RTC_WAKEUP, System
						.currentTimeMillis()
						+ RESTART_SERVICE_TIME, pendingIntent);
			}

		}

	}
}
