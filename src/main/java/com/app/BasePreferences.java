/*
 * Reads and writes typed values in one private preferences file, with one key per setting.
 * getInstance makes a new wrapper on every call from the application instance, so it needs
 * BaseApplication.onCreate to have run; all wrappers see the same file. Setters write with apply,
 * in the background, except setAppCrash, which commits. The three poll intervals go through
 * loopTime, so a missing or non-positive value reads as 30 seconds.
 */
package com.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and session state, kept in SharedPreferences.
 */
public class BasePreferences {

	/** Poll interval in seconds used until the server gives one. */
	private static final int DEFAULT_LOOP_SECONDS = 30;

	private final SharedPreferences sp;

	private BasePreferences(Context context) {
		// Every key below lives in this one file; renaming the file would leave all stored values
		// behind.
		sp = context.getSharedPreferences("near_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * The settings of the running application.
	 */
	public static BasePreferences getInstance() {
		// Not cached, but cheap: the platform returns the same SharedPreferences object for the
		// same file name.
		return new BasePreferences(BaseApplication.getInstance());
	}

	public boolean isOpenLoopPush() {
		// Defaults to true, so polling stays on until it is set false.
		return sp.getBoolean("openLoopPush", true);
	}

	public void setOpenLoopPush(boolean open) {
		sp.edit().putBoolean("openLoopPush", open).apply();
	}

	public int getMsgBoxLoopTime() {
		return loopTime("msgBoxLoopTime");
	}

	public void setMsgBoxLoopTime(int seconds) {
		sp.edit().putInt("msgBoxLoopTime", seconds).apply();
	}

	public int getMsgListLoopTime() {
		return loopTime("msgListLoopTime");
	}

	public void setMsgListLoopTime(int seconds) {
		sp.edit().putInt("msgListLoopTime", seconds).apply();
	}

	public int getPushLoopTime() {
		return loopTime("pushLoopTime");
	}

	public void setPushLoopTime(int seconds) {
		sp.edit().putInt("pushLoopTime", seconds).apply();
	}

	/**
	 * A stored interval, or the default when none above 0 is stored.
	 */
	private int loopTime(String key) {
		// For example, nothing stored gives 30, a stored 0 or -5 gives 30, and a stored 60 gives
		// 60.
		int seconds = sp.getInt(key, DEFAULT_LOOP_SECONDS);
		return seconds > 0 ? seconds : DEFAULT_LOOP_SECONDS;
	}

	public String getLastMsgTime() {
		return sp.getString("lastMsgTime", "0");
	}

	public void setLastMsgTime(String lastTime) {
		sp.edit().putString("lastMsgTime", lastTime).apply();
	}

	public void setNewTopicLastTime(String lastTime) {
		sp.edit().putString("newTopicLastTime", lastTime).apply();
	}

	public boolean isAppCrash() {
		return sp.getBoolean("appCrash", false);
	}

	/**
	 * Written at once (commit), as the crash handler sets it just before the process ends.
	 */
	public void setAppCrash(boolean crash) {
		sp.edit().putBoolean("appCrash", crash).commit();
	}

	public boolean isShortcutCreated() {
		return sp.getBoolean("shortcutCreated", false);
	}

	public void setShortcutCreated(boolean created) {
		sp.edit().putBoolean("shortcutCreated", created).apply();
	}

	public float getLatitude() {
		// 0 when never stored, so a stored 0,0 position reads the same as no position.
		return sp.getFloat("latitude", 0);
	}

	public void setLatitude(float latitude) {
		sp.edit().putFloat("latitude", latitude).apply();
	}

	public float getLongitude() {
		return sp.getFloat("longitude", 0);
	}

	public void setLongitude(float longitude) {
		sp.edit().putFloat("longitude", longitude).apply();
	}

	/**
	 * The screen width in pixels.
	 */
	public int getScreenWidth() {
		return BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	public long getUserId() {
		return sp.getLong("userId", 0);
	}

	public void setUserId(long userId) {
		sp.edit().putLong("userId", userId).apply();
	}

	public String getUserPhone() {
		// Null when unset, unlike the two cookies, which default to an empty string.
		return sp.getString("userPhone", null);
	}

	public void setUserPhone(String phone) {
		sp.edit().putString("userPhone", phone).apply();
	}

	public String getUidCookie() {
		return sp.getString("uidCookie", "");
	}

	public void setUidCookie(String cookie) {
		sp.edit().putString("uidCookie", cookie).apply();
	}

	public String getJsessionCookie() {
		return sp.getString("jsessionCookie", "");
	}

	public void setJsessionCookie(String cookie) {
		sp.edit().putString("jsessionCookie", cookie).apply();
	}
}
