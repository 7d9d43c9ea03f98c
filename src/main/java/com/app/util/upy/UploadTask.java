/*
 * Uploads local files on a background thread with an HTTP PUT. doInBackground handles one path or
 * a list, reports the 1-based index before each file and calls upload for it. upload streams the
 * file, requires HTTP 200 and reads the URL from the body. Any failure turns the whole result into
 * "", which onPostExecute hands to the listener on the main thread.
 */
package com.app.util.upy;

import android.os.AsyncTask;

import com.app.util.LogUtils;
import com.app.util.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Uploads local files to the file storage and hands back where each can be fetched.
 * <p>
 * Each file is sent as the body of a PUT to UPLOAD_HOST + folder + "/" + its name (folder "image"
 * for type 0, "voice" for type 1); the answer's body is the file's URL. execute(path) answers a
 * String, execute(list of paths) an ArrayList of URLs in the same order; either answers "" when an
 * upload fails. onUpload runs on the main thread, uploadIndex (1-based) on the uploading one.
 */
public class UploadTask extends AsyncTask<Object, Void, Object> {

	public static final String UPLOAD_HOST = "http://storage.example:8080/files/";

	private final int uploadType;

	private final IUploadOkListener listener;

	public interface IUploadOkListener {

		void onUpload(Object result);

		void uploadIndex(int index);
	}

	public UploadTask(int uploadType, IUploadOkListener listener) {
		this.uploadType = uploadType;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// With no parameter, upload gets null; FileInputStream then throws NullPointerException,
		// caught below, and the answer is "".
		Object param = params.length > 0 ? params[0] : null;
		try {
			// If any file in the list fails, the whole answer is "" and the URLs already collected
			// are dropped.
			if (param instanceof ArrayList) {
				ArrayList<String> urls = new ArrayList<String>();
				ArrayList<?> paths = (ArrayList<?>) param;
				for (int i = 0; i < paths.size(); i++) {
					if (listener != null) {
						listener.uploadIndex(i + 1);
					}
					urls.add(upload(String.valueOf(paths.get(i))));
				}
				return urls;
			}
			if (listener != null) {
				listener.uploadIndex(1);
			}
			// A parameter that is neither a list nor a String throws ClassCastException, which is
			// caught below.
			return upload((String) param);
		} catch (IOException | RuntimeException e) {
			LogUtils.e(e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null) {
			listener.onUpload(result);
		}
	}

	private String upload(String path) throws IOException {
		// The name is URL-encoded so that spaces and other special characters fit in the path;
		// URLEncoder writes a space as "+".
		String name = URLEncoder.encode(FileUtils.getFileName(path), "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(
				UPLOAD_HOST + (uploadType == 1 ? "voice" : "image") + "/" + name).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		// The body is written, and both streams closed, before the response code is read.
		try (InputStream in = new FileInputStream(path); OutputStream out = connection.getOutputStream()) {
			copy(in, out);
		}
		// Only 200 counts as success; 201 or any other code fails the upload.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("upload answered " + connection.getResponseCode());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			copy(in, body);
		}
		// Trimmed, so a trailing newline in the answer is not part of the URL.
		String url = body.toString(StandardCharsets.UTF_8.name()).trim();
		if (url.isEmpty()) {
			throw new IOException("upload answered no URL");
		}
		return url;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Stops when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
	}
}
