/*
 * Derives file names from URLs or paths, and creates the app's resource, cache and voice folders
 * under the external storage root.
 */
package com.app.util.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * The last segment of a URL or path; "" for null or empty input.
	 */
	public static String getFileName(String urlOrPath) {
		if (urlOrPath == null) {
			return "";
		}
		// Without a slash lastIndexOf gives -1, so the whole input is returned; a trailing slash
		// gives "".
		return urlOrPath.substring(urlOrPath.lastIndexOf('/') + 1);
	}

	/**
	 * Creates the app's folders on external storage.
	 */
	public static void initCacheFile(Context context) {
		String root = Environment.getExternalStorageDirectory().getPath();
		for (String dir : new String[] { FileConstants.RESOURCE_DIRECTORY, FileConstants.CACHE_DIRECTORY,
				FileConstants.VOICE_DIRECTORY }) {
			// Folders that already exist are left as they are; the result of mkdirs is not
			// checked.
			new File(root + dir).mkdirs();
		}
	}
}
