// Stand-in for the Umeng analytics SDK (an analytics service, not rebuilt here): it takes the
// calls the app makes and logs the events when debug mode is on.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void openActivityDurationTrack(boolean track) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
		if (debug) {
			Log.d("MobclickAgent", "event " + eventId);
		}
	}
}
