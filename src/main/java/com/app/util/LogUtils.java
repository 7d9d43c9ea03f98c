/*
 * Wraps each Log level in a check of DEBUG, using the tag "near" when the caller gives none.
 */
package com.app.util;

import android.util.Log;

import com.app.constants.ConfigConstants;

/**
 * android.util.Log behind the log switch (meta-data logFlag): nothing is written while DEBUG is off.
 */
public class LogUtils {

	/**
	 * Public and not final, so code can switch logging on or off at run time.
	 */
	public static boolean DEBUG = ConfigConstants.IS_LOG_DEBUG;

	private static final String TAG = "near";

	public static void v(String msg) {
		// String.valueOf turns a null message into "null" rather than passing null to Log.
		if (DEBUG) Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, Object msg) {
		if (DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (DEBUG) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (DEBUG) Log.e(tag, String.valueOf(msg));
	}

	public static void e(Throwable t) {
		if (DEBUG) Log.e(TAG, String.valueOf(t), t);
	}
}
