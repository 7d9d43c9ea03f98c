/*
 * Static helpers that mostly reach the app through BaseApplication.getInstance(), so they need the
 * application object to exist. The only state kept is lastClickTime for the double-click guard.
 * copyObject relies on findField to look up each field by name through the source's class chain.
 * The rest are independent wrappers over platform services and the current user.
 */
package com.app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.app.BaseApplication;
import com.app.model.User;
import com.app.util.string.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * App-wide helpers: toasts, the keyboard, sizes, meta-data, notices and the current user's state.
 */
public class Tools {

	/** Below this many free bytes the internal memory counts as full. */
	private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

	/**
	 * One time shared by all callers, so a click on one control also blocks a quick click on
	 * another.
	 */
	private static long lastClickTime;

	public static void showToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Shows msg; null or empty text shows nothing.
	 */
	public static void showToast(String msg, int duration) {
		if (!StringUtils.isEmpty(msg)) {
			Toast.makeText(BaseApplication.getInstance(), msg, duration).show();
		}
	}

	/**
	 * True when called again within ms of the last call that returned false.
	 */
	public static synchronized boolean isFastDoubleClick(long ms) {
		long now = System.currentTimeMillis();
		// With ms 500 and a last accepted click at 1000, a call at 1300 returns true and leaves
		// 1000 in place; a call at 1600 returns false and stores 1600.
		if (now - lastClickTime < ms) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static int dp2px(float dp) {
		float density = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 1dp at density 1.5 gives 2, not
		// 1.
		return (int) (dp * density + 0.5f);
	}

	public static void hideSystemSoftInputKeyboard(EditText editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static void showSystemSoftInputKeyboard(EditText editText) {
		if (editText != null) {
			// Focus comes first, since showSoftInput acts for the view that has focus.
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Copies the value of each field of dest (static ones aside) from the field of the same name
	 * and type in src; the two may be of different classes.
	 */
	public static void copyObject(Object src, Object dest) {
		if (src == null || dest == null) {
			return;
		}
		// Walks dest's class and each superclass below Object, so inherited fields are copied too.
		for (Class<?> c = dest.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field to : c.getDeclaredFields()) {
				// Static fields belong to the class, not the object, so they are skipped.
				if (Modifier.isStatic(to.getModifiers())) {
					continue;
				}
				Field from = findField(src.getClass(), to.getName());
				// Types must match exactly, so an int field takes no Integer or long value; a
				// field missing in src leaves dest's value as it was.
				if (from != null && from.getType() == to.getType()) {
					try {
						from.setAccessible(true);
						to.setAccessible(true);
						// Values are copied by reference, so any object a field refers to ends up
						// shared between src and dest.
						to.set(dest, from.get(src));
					} catch (IllegalAccessException e) {
						// An access failure skips that field and the copy goes on.
						LogUtils.e(e);
					}
				}
			}
		}
	}

	private static Field findField(Class<?> c, String name) {
		// The nearest class declaring the name wins, so a field hidden by a subclass is the one
		// read.
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * A distance in metres as text, for display: "800米" or "1.5公里".
	 */
	public static String getDistance(String meters) {
		try {
			double m = Double.parseDouble(meters);
			// "800.7" gives "800米", truncated; "1500" gives "1.5公里".
			if (m < 1000) {
				return (int) m + "米";
			}
			return String.format("%.1f公里", m / 1000);
		} catch (Exception e) {
			// Text that isn't a number, null included, comes back as it was.
			return meters;
		}
	}

	private static Bundle getMetaData() {
		BaseApplication app = BaseApplication.getInstance();
		if (app == null) {
			return null;
		}
		try {
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none.
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The application's meta-data value for key, or null.
	 */
	public static String getMeta(String key) {
		Bundle meta = getMetaData();
		Object value = meta != null ? meta.get(key) : null;
		return value != null ? String.valueOf(value) : null;
	}

	public static boolean getMetaBoolean(String key) {
		Bundle meta = getMetaData();
		// A missing key or absent meta-data reads as false.
		return meta != null && meta.getBoolean(key);
	}

	/**
	 * Whether one of the app's screens is in front.
	 */
	public static boolean isRunningForeground() {
		BaseApplication app = BaseApplication.getInstance();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only the process named after the package is checked; with none found the app
				// counts as not in front.
				if (process.processName.equals(app.getPackageName())) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * Plays a short sound once: from the app's assets when fromAssets, else from a file path.
	 */
	public static void playMusic(boolean fromAssets, String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (fromAssets) {
				AssetFileDescriptor fd = BaseApplication.getInstance().getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(path);
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each call makes its own player and releases it when the sound ends.
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			LogUtils.e(e);
			// On any failure the player is released here, since no completion will come.
			player.release();
		}
	}

	public static void Vibrate(long ms) {
		Vibrator vibrator = (Vibrator) BaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(ms);
		}
	}

	/**
	 * A notice with the default sound, vibration and light.
	 */
	public static void setAlarmParams(Notification notification) {
		// |= adds to the defaults already set instead of replacing them.
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS;
	}

	/**
	 * Asks the launcher for a shortcut to the given screen.
	 */
	public static void addShortCut(Activity activity) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClassName(activity, activity.getClass().getName());
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra("duplicate", false);
		activity.sendBroadcast(shortcut);
	}

	/**
	 * Opens the app's page in the app market, to rate it.
	 */
	public static void startMarket() {
		BaseApplication app = BaseApplication.getInstance();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			app.startActivity(intent);
		} catch (Exception e) {
			showToast("没有找到应用市场");
		}
	}

	public static boolean isSetNickName() {
		User user = BaseApplication.getInstance().getCurrentUser();
		return user != null && !StringUtils.isEmpty(user.getNickName());
	}

	public static boolean isSetUserIcon() {
		User user = BaseApplication.getInstance().getCurrentUser();
		// A user with no icon object or an empty thumbnail URL counts as having no icon.
		return user != null && user.getIcon() != null && !StringUtils.isEmpty(user.getIcon().getThumbnailUrl());
	}

	/**
	 * Whether the internal memory (or, with external, the external storage) has too little room.
	 */
	public static boolean isInternalMemoryFull(Context context, boolean external) {
		try {
			String path = external ? Environment.getExternalStorageDirectory().getPath()
					: Environment.getDataDirectory().getPath();
			// Fewer than 10 MB available counts as full; any failure reading the storage counts as
			// not full.
			return new StatFs(path).getAvailableBytes() < MIN_FREE_BYTES;
		} catch (Exception e) {
			return false;
		}
	}
}
