/*
 * Keeps the notification alarm scheduled. On creation it clears and re-arms the alarm through
 * AlarmReceiver, then registers a TimeChangeReceiver whose callback repeats that clear-and-rearm
 * step. onDestroy unregisters the receiver and sends the same ACTION_RESTART_SERVICE broadcast
 * that DfService sends.
 */
package com.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.app.receiver.AlarmReceiver;
import com.app.receiver.DfReceiver;
import com.app.receiver.TimeChangeReceiver;
import com.app.util.LogUtils;

public class ScreenListenerServer extends Service {

    /**
     * Assigned in onCreate and released in onDestroy. onDestroy calls it with no null check, so it
     * depends on onCreate having run first.
     */
    private TimeChangeReceiver mChangeReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(LogUtils.DEBUG){
            LogUtils.e("loop", "ScreenListenerServer OnCreate");
        }
        //清除定时器
        AlarmReceiver.stopNotificationAlarm();
        //重新设置定时器
        AlarmReceiver.startNotificationAlarm();
        //注册时间感应时间改变监听
        mChangeReceiver = new TimeChangeReceiver(getApplicationContext());
        mChangeReceiver.requestTimeChangeUpdate(new TimeChangeReceiver.RestartAlarmReceiverListener() {

            @Override
            public void onRestart() {
                //清除定时器
                AlarmReceiver.stopNotificationAlarm();
                //重新设置定时器
                AlarmReceiver.startNotificationAlarm();
                if(LogUtils.DEBUG){
                    LogUtils.e( "loop","ScreenListenerServer Service onRestart重启定时");
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(LogUtils.DEBUG){
            LogUtils.e( "loop", "ScreenListenerServer onStartCommand "+startId);
        }
        // Returns START_STICKY directly, which asks the system to recreate the service if it is
        // killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(LogUtils.DEBUG){
            LogUtils.e( "loop", "ScreenListenerServer onDestroy");
        }
        stopForeground(true);
        // The receiver is unregistered before the restart broadcast, so the callback stops
        // re-arming the alarm once the service is going away.
        mChangeReceiver.stopTimeChangeUpdate();
        Intent broadcast = new Intent(DfReceiver.ACTION_RESTART_SERVICE);
        sendBroadcast(broadcast);
        super.onDestroy();
    }
}
