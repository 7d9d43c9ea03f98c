/*
 * Holds build switches and the API base URL. URL_HOST and IS_LOG_DEBUG are filled once, when the
 * class loads, from app metadata read through Tools, so a metadata change only takes effect after
 * the process restarts.
 */
package com.app.constants;

import android.text.TextUtils;

import com.app.util.Tools;

public class ConfigConstants {
	public static final boolean isSaveToFile = false;

	public static final String URL_TEST = "";
	public static final String URL_DEV = "http://dev.example:8080/app/api/";
    public static final String URL_OFFICAL = "http://api.example:8080/app/api/";
	public static final String URL_PREP = "";
	public static final boolean IS_LOG_DEBUG = isOpenLog();
	public static boolean IS_DB_TO_SDCARD = true;
	public static String URL_HOST = getHost();
	public static String rootActivityName = "com.app.ui.activity.HomeActivity";
	public static String umsAppName = "near";

    /**
     * Starts from URL_OFFICAL and switches only on an exact metadata value of "prep", "test" or
     * "dev"; an empty, missing or unmatched value keeps the official host.
     */
    private static String getHost() {
        String host = URL_OFFICAL;
		String api_host = Tools.getMeta(Constants.META_API_HOST);
		if(!TextUtils.isEmpty(api_host)) {
			if(api_host.equals("prep")) {
				host = URL_PREP;
			}else if(api_host.equals("test")) {
				host = URL_TEST;
			}else if(api_host.equals("dev")) {
				host = URL_DEV;
			}
		}
		return host;
	}
	
	private static boolean isOpenLog() {
		return Tools.getMetaBoolean(Constants.META_LOG_FLAG);
	}
}
