/*
 * Sends JSON POSTs through the app's Volley queue and turns the server's envelope into callbacks.
 * post builds an ApiRequest, reports the start and queues it. Volley then calls getHeaders and
 * getBody, which add the device headers and the session cookies. parseNetworkResponse stores any
 * new cookies, checks errcode and parses data. deliverResponse and deliverError then pass the
 * result to the ResponeCallBack, with cancelAll and cancelTag dropping requests by tag.
 */
package com.app.util.net;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.constants.ConfigConstants;
import com.app.constants.Constants;
import com.app.constants.KeyConstants;
import com.app.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts API calls to ConfigConstants.URL_HOST + apiName on the app's Volley queue.
 * <p>
 * The request goes as Gson JSON ({} for none), with the session cookies (JSESSIONID and uid, kept in
 * BasePreferences) and the device details in headers named by KeyConstants. The answer is an
 * envelope {errcode, errmsg, data}: errcode 200 or 0 parses data into the response class for
 * onSuccess; any other errcode goes to onFailure with errcode and errmsg (201: log in again); a
 * failed connection goes to onFailure with the error and errorNo 0. Callbacks run on the main
 * thread. Each request carries the tag given, "ClassName-apiName".
 */
public class RequestManager {

	/**
	 * A single Gson instance is shared by every request; Gson is thread-safe.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * Applies to each request as a whole, since no retry follows.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static void post(String apiName, Object request, Class<?> responseClazz, ResponeCallBack callback, String tag) {
		post(apiName, request, responseClazz, callback, tag, Request.Priority.NORMAL);
	}

	public static void post(String apiName, Object request, Class<?> responseClazz, ResponeCallBack callback, String tag,
			Request.Priority priority) {
		ApiRequest apiRequest = new ApiRequest(apiName, request, responseClazz, callback, priority);
		apiRequest.setTag(tag);
		apiRequest.setShouldCache(false);
		// a post is not repeated: the server may already have acted on it
		apiRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1));
		if (callback != null) {
			// Runs on the caller's thread, before the request is queued.
			callback.onResponeStart(apiName);
		}
		BaseApplication.getInstance().getRequestQueue().add(apiRequest);
	}

	/**
	 * Cancels every request whose tag starts with prefix + "-".
	 */
	public static void cancelAll(final String prefix) {
		// For example, prefix "LoginActivity" cancels "LoginActivity-login" but not
		// "LoginActivityX-login", because the "-" is part of the match.
		BaseApplication.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				Object tag = request.getTag();
				return tag instanceof String && ((String) tag).startsWith(prefix + "-");
			}
		});
	}

	public static void cancelTag(String tag) {
		// Cancels only requests whose tag equals the given one.
		BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
	}

	/**
	 * The device details that go with every call.
	 */
	private static Map<String, String> deviceHeaders() {
		// Built anew for every request, so a rotated screen reports its current size.
		BaseApplication app = BaseApplication.getInstance();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(KeyConstants.KEY_SCREENWIDTH, String.valueOf(metrics.widthPixels));
		headers.put(KeyConstants.KEY_SCREENHEIGHT, String.valueOf(metrics.heightPixels));
		headers.put(KeyConstants.KEY_DENSITYDPI, String.valueOf(metrics.densityDpi));
		headers.put(KeyConstants.KEY_DENSITY, String.valueOf(metrics.density));
		Map<String, Object> platform = new HashMap<String, Object>();
		platform.put("os", "android");
		platform.put("osVersion", Build.VERSION.RELEASE);
		platform.put("model", Build.MODEL);
		platform.put("fid", app.getFid());
		// If the package lookup fails, the error is logged and the version fields are simply left
		// out.
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			platform.put("versionCode", info.versionCode);
			platform.put("versionName", info.versionName);
		} catch (Exception e) {
			LogUtils.e(e);
		}
		// The platform details travel as a JSON string in a single header.
		headers.put(KeyConstants.KEY_PLATFORMINFO, GSON.toJson(platform));
		return headers;
	}

	/**
	 * An answer whose errcode is not a success.
	 */
	private static class ApiError extends VolleyError {

		/**
		 * The server's errcode, handed to onFailure as errorNo.
		 */
		final int errcode;

		ApiError(int errcode, String errmsg) {
			super(errmsg);
			this.errcode = errcode;
		}
	}

	private static class ApiRequest extends Request<Object> {

		private final String apiName;

		private final Object request;

		private final Class<?> responseClazz;

		private final ResponeCallBack callback;

		private final Priority priority;

		ApiRequest(String apiName, Object request, Class<?> responseClazz, ResponeCallBack callback, Priority priority) {
			// No error listener is passed, because deliverError is overridden to report failures
			// itself.
			super(Method.POST, ConfigConstants.URL_HOST + apiName, null);
			this.apiName = apiName;
			this.request = request;
			this.responseClazz = responseClazz;
			this.callback = callback;
			this.priority = priority;
		}

		@Override
		public Priority getPriority() {
			return priority;
		}

		@Override
		public String getBodyContentType() {
			return "application/json; charset=utf-8";
		}

		@Override
		public byte[] getBody() {
			// A null request body is sent as an empty JSON object.
			String json = request != null ? GSON.toJson(request) : "{}";
			if (LogUtils.DEBUG) {
				LogUtils.d("RequestManager", apiName + " " + json);
			}
			return json.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			Map<String, String> headers = deviceHeaders();
			BasePreferences pref = BasePreferences.getInstance();
			StringBuilder cookie = new StringBuilder();
			if (!pref.getJsessionCookie().isEmpty()) {
				cookie.append("JSESSIONID=").append(pref.getJsessionCookie());
			}
			if (!pref.getUidCookie().isEmpty()) {
				// With both cookies set, this builds "JSESSIONID=abc; uid=7".
				cookie.append(cookie.length() > 0 ? "; " : "").append("uid=").append(pref.getUidCookie());
			}
			if (cookie.length() > 0) {
				headers.put("Cookie", cookie.toString());
			}
			return headers;
		}

		@Override
		protected Response<Object> parseNetworkResponse(NetworkResponse response) {
			// Cookies are stored before the errcode check, so even a failed answer can renew the
			// session.
			keepCookies(response.headers);
			try {
				String text = new String(response.data, StandardCharsets.UTF_8);
				if (LogUtils.DEBUG) {
					LogUtils.d("RequestManager", apiName + " -> " + text);
				}
				JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
				// A missing errcode or a body that is not a JSON object throws here and ends in
				// the catch below.
				int errcode = envelope.get(KeyConstants.KEY_ERRCODE).getAsInt();
				if (errcode != Constants.ERROR_CODE_OK_200 && errcode != Constants.ERROR_CODE_OK_0) {
					JsonElement errmsg = envelope.get(KeyConstants.KEY_ERRMSG);
					return Response.error(new ApiError(errcode, errmsg == null || errmsg.isJsonNull() ? null : errmsg.getAsString()));
				}
				JsonElement data = envelope.get(KeyConstants.KEY_DATA);
				// A missing or null data reaches onSuccess as null.
				Object result = data == null || data.isJsonNull() ? null : GSON.fromJson(data, responseClazz);
				// A null cache entry means the answer is never cached.
				return Response.success(result, null);
			} catch (RuntimeException e) {
				// Parse failures are not ApiErrors, so deliverError reports them like a failed
				// connection, with errorNo 0.
				return Response.error(new VolleyError("答案无法解析", e));
			}
		}

		private void keepCookies(Map<String, String> headers) {
			if (headers == null) {
				return;
			}
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					// Pieces such as "JSESSIONID=abc; Path=/" split into pairs, and only
					// JSESSIONID and uid are kept; attributes and parts of dates are ignored.
					for (String part : header.getValue().split("[;,]")) {
						String[] pair = part.trim().split("=", 2);
						if (pair.length == 2 && "JSESSIONID".equals(pair[0])) {
							BasePreferences.getInstance().setJsessionCookie(pair[1]);
						} else if (pair.length == 2 && "uid".equals(pair[0])) {
							BasePreferences.getInstance().setUidCookie(pair[1]);
						}
					}
				}
			}
		}

		@Override
		protected void deliverResponse(Object response) {
			if (callback != null) {
				callback.onSuccess(apiName, response);
			}
		}

		@Override
		public void deliverError(VolleyError error) {
			if (callback == null) {
				return;
			}
			if (error instanceof ApiError) {
				// For a server error, Throwable is null and the message is the server's errmsg,
				// which may be null.
				callback.onFailure(apiName, null, ((ApiError) error).errcode, error.getMessage());
			} else {
				// Connection, timeout and parse errors all arrive here with errorNo 0 and a fixed
				// message.
				callback.onFailure(apiName, error, 0, "网络连接失败");
			}
		}
	}
}
