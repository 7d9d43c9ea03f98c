/*
 * Wraps a dynamically registered receiver that forwards system clock changes to a listener so
 * polling can be restarted. requestTimeChangeUpdate stores the listener and registers the
 * receiver, and stopTimeChangeUpdate unregisters it. Stopping without a prior request makes
 * unregisterReceiver throw.
 */
package com.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.app.util.LogUtils;

/**
 * 系统时间改变监听
 * 
 */
public class TimeChangeReceiver {

	/**
	 * 重新启动轮询接口
	 * 
	 * 
	 */
	public interface RestartAlarmReceiverListener {
		public void onRestart();
	}

	private Context mContext;

	private TimeChangeBroadcastReceiver mReceiver;

	private RestartAlarmReceiverListener mAlarmReceiverListener;

	public TimeChangeReceiver(Context ctx) {
		mContext = ctx;

		mReceiver = new TimeChangeBroadcastReceiver();
	}

	/**
	 * 监听系统事件
	 * 
	 * @param loopAlarmReceiverListener
	 */
	public void requestTimeChangeUpdate(
			RestartAlarmReceiverListener loopAlarmReceiverListener) {
		// The listener is stored before registration so the first broadcast already finds it.
		this.mAlarmReceiverListener = loopAlarmReceiverListener;

		startTimeChangeBroadcastReceiver();
	}

	/**
	 * 停止监听系统时间
	 */
	public void stopTimeChangeUpdate() {
		// Must follow requestTimeChangeUpdate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		mContext.unregisterReceiver(mReceiver);
	}

	private void startTimeChangeBroadcastReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		mContext.registerReceiver(mReceiver, filter);

	}

	private class TimeChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_TIME_CHANGED.equals(action)) {// 监听系统时间发生了变化
				if (LogUtils.DEBUG) {
					LogUtils.e(AlarmReceiver.LOOP_TAG, "AlarmReceiver TimeChangeBroadcastReceiver时间改变了");
				}

				// A null listener makes clock changes a no-op apart from the debug log.
				if (mAlarmReceiverListener != null) {
					mAlarmReceiverListener.onRestart();
				}

			}
		}

	}

}
