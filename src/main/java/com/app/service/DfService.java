/*
 * Runs a background service that sends a DfReceiver.ACTION_RESTART_SERVICE broadcast both when it
 * is created and when it is destroyed. It offers no binding.
 */
package com.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.app.receiver.DfReceiver;
import com.app.util.LogUtils;

/**
 * 说明:　后台守护进程
 */
public class DfService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		if(LogUtils.DEBUG){
			LogUtils.e( "loop", "DfService onCreate");
		}
		Intent broadcast = new Intent(DfReceiver.ACTION_RESTART_SERVICE);
		sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(LogUtils.DEBUG){
			LogUtils.e( "loop", "DfService onStartCommand");
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if(LogUtils.DEBUG){
			LogUtils.e( "loop", "DfService onDestroy");
		}
		stopForeground(true);
		// This broadcast is sent before super.onDestroy, so it goes out while the service is still
		// a live context.
		Intent broadcast = new Intent(DfReceiver.ACTION_RESTART_SERVICE);
		sendBroadcast(broadcast);
		super.onDestroy();
	}
}
