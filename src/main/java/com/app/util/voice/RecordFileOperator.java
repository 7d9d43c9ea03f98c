/*
 * Resolves voice clip files in the voice folder on external storage, which every call creates if
 * needed: recordings are keyed .amr files, and lookups return the path of an existing local copy.
 */
package com.app.util.voice;

import android.os.Environment;

import com.app.util.file.FileConstants;

import java.io.File;

/**
 * Where voice clips live: recorded ones are named after their key, and a played clip is taken
 * from here when there is a local copy.
 */
public class RecordFileOperator {

	private static final RecordFileOperator INSTANCE = new RecordFileOperator();

	public static RecordFileOperator getInstance() {
		return INSTANCE;
	}

	private File dir() {
		// Made again on each call, so the folder exists even if it has been deleted since.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + FileConstants.VOICE_DIRECTORY);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The file a clip recorded under key goes to.
	 */
	public File getRecordFile(String key) {
		// For example, key "abc" maps to abc.amr inside the voice folder.
		return new File(dir(), key + ".amr");
	}

	/**
	 * The local copy of the clip named fileName, or null when there is none.
	 */
	public String isExistLocalVoiceFile(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return null;
		}
		File file = new File(dir(), fileName);
		// Only a regular file counts; a folder of that name gives null.
		return file.isFile() ? file.getPath() : null;
	}
}
