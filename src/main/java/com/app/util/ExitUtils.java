/*
 * Builds an intent naming the root screen by class name and starts it from the stored context,
 * logging the caller's name first.
 */
package com.app.util;

import android.content.Context;
import android.content.Intent;

import com.app.constants.ConfigConstants;

/**
 * Ends the app: the root screen (ConfigConstants.rootActivityName) is brought to the front with
 * exit_flag 1, which closes the screens above it and makes it shut the app down.
 */
public class ExitUtils {

	private final Context context;

	public ExitUtils(Context context) {
		this.context = context;
	}

	public void exit(String localClassName) {
		LogUtils.d("exit from " + localClassName);
		Intent intent = new Intent();
		intent.setClassName(context, ConfigConstants.rootActivityName);
		intent.putExtra("exit_flag", 1);
		// NEW_TASK allows starting from a non-activity context; CLEAR_TOP with SINGLE_TOP hands
		// the intent to the running root instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
