/*
 * Folder paths below the external storage root, each with leading and trailing slashes so they
 * append to a root path.
 */
package com.app.util.file;

/**
 * Where the app keeps its files on external storage, below the storage root.
 */
public class FileConstants {

	public static final String RESOURCE_DIRECTORY = "/near/resource/";

	public static final String CACHE_DIRECTORY = "/near/cache/";

	public static final String VOICE_DIRECTORY = "/near/voice/";
}
