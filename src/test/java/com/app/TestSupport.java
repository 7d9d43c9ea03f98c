/*
 * Base class for Robolectric tests that talk to a backend started in this process before each
 * test. Around each test it resets app statics that would otherwise carry over: the double-tap
 * clock, the local database instance, pending Volley requests and the default EventBus. Answers
 * arrive on the paused main looper, so idleUntil runs that looper until a condition holds. logIn,
 * releaseTopic and Other build on it by waiting for a ResponeCallBack answer after each call.
 * Other lets a second user act by swapping the stored session cookie around each of its calls.
 */
package com.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.app.api.RequestApiData;
import com.app.model.NewAddress;
import com.app.model.Topic;
import com.app.model.User;
import com.app.model.request.CommentTopicChatItemRequest;
import com.app.model.request.GetUserInfoRequest;
import com.app.model.request.ReleaseTopicRequest;
import com.app.model.request.SendSmsVerifyRequest;
import com.app.model.request.SendMsgRequest;
import com.app.model.request.SetNicknameRequest;
import com.app.model.request.UserLoginRequest;
import com.app.model.response.CommentTopicChatItemResponse;
import com.app.model.response.GetUserInfoResponse;
import com.app.model.response.ReleaseTopicResponse;
import com.app.model.response.SendSmsVerifyResponse;
import com.app.model.response.SendMsgResponse;
import com.app.model.response.SetNicknameResponse;
import com.app.model.response.UserLoginResponse;
import com.app.util.net.ResponeCallBack;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/**
 * What the app's tests share: the backend stand-in, running in this process, and waits for work
 * that ends on the main thread (AsyncTask, Volley, Handler). They draw and decode pictures for real,
 * in the graphics mode of the app's host (the README's start command).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestSupport {

	/**
	 * Counter behind newPhone, read and changed only inside that synchronized method.
	 */
	private static int phones = 0;

	/**
	 * A new one for each test; logIn reads from it the SMS code it issued.
	 */
	protected BackendStandIn standIn;

	@Before
	public void startStandIn() throws Exception {
		standIn = BackendStandIn.start();
		// the app's statics outlive a test: no tap of an earlier test counts as recent, and the
		// local store is opened anew
		forgetLastTap();
		com.app.db.YouYuanDb.clearDbInstance();
	}

	/** As if the last tap was long ago (Tools.isFastDoubleClick ignores quick repeats). */
	protected static void forgetLastTap() throws ReflectiveOperationException {
		// The field is private and static, hence reflection and a null target; 0 puts the last tap
		// at the start of the clock.
		java.lang.reflect.Field lastClick = com.app.util.Tools.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		lastClick.setLong(null, 0);
	}

	@After
	public void forgetPendingCalls() throws ReflectiveOperationException {
		// nothing this test started may answer into the next one, and no screen of it may hear
		// the next one's events
		com.android.volley.RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
		// A filter that accepts every request cancels all of them, both queued and in flight.
		queue.cancelAll(request -> true);
		RequestApiData.getInstance().cancelAllTask();
		// a call already sent still keeps the cookie it is answered with: it ends first
		java.lang.reflect.Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
		current.setAccessible(true);
		java.util.Set<?> calls = (java.util.Set<?>) current.get(queue);
		idleUntil(() -> {
			// Locks the set itself, as RequestQueue does when it adds or finishes requests, so the
			// check does not race those changes.
			synchronized (calls) {
				return calls.isEmpty();
			}
		});
		java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		// With the static default cleared, the next EventBus.getDefault builds a new bus, which
		// drops every subscriber of this test.
		bus.set(null, null);
	}

	/** Runs the paused main looper until the condition holds, for ten seconds at most. */
	public static void idleUntil(BooleanSupplier condition) {
		// The deadline is ten seconds of wall-clock time from now.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Each turn runs the main-looper messages that are due, then sleeps 10 ms so network
			// and AsyncTask threads can post their results.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// A last idle runs messages posted after the condition became true; the assertion fails
		// the test on a timeout.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A phone number no test has used yet. */
	protected static synchronized String newPhone() {
		// Eight digits follow 139: the counter plus the remainder of nanoTime mod 1000 times
		// 10000. The third call with remainder 457 gives 3 + 4570000, so the number is
		// 13904570003. The last four digits keep numbers distinct within a run for 9999 calls.
		return String.format("139%08d", ++phones + (System.nanoTime() % 1000) * 10000);
	}

	/** Puts the device at a position, as its GPS would. */
	protected static void placeDevice(double lat, double lng) {
		// Granted first, so app code that checks the permission can read the fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// Only the last known location is set; no location updates are sent.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Logs a new user in through the app's API calls, as LoginActivity does. */
	protected String logIn() {
		final String phone = newPhone();
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		// Asks the backend for an SMS code; the login below uses the code the backend recorded for
		// this phone.
		RequestApiData.getInstance().sendSmsVerify(new SendSmsVerifyRequest(phone), SendSmsVerifyResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		// Cleared so the next wait sees only the login's answer.
		answer.set(null);
		RequestApiData.getInstance().userLogin(new UserLoginRequest(phone, standIn.lastSmsCode(phone)),
				UserLoginResponse.class, callback(answer));
		// A failure also sets answer, so the assertion below is what catches a failed login.
		idleUntil(() -> answer.get() != null);
		assertNotNull(BaseApplication.getInstance().getCurrentUser());
		return phone;
	}

	/** Logs a new user in and gives them a nickname, as the first-run profile does. */
	protected String logIn(String nickName) {
		String phone = logIn();
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		RequestApiData.getInstance().setNickname(new SetNicknameRequest(nickName), SetNicknameResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		// Set on the local user object too, so later code reads the nickname without fetching the
		// profile.
		BaseApplication.getInstance().getCurrentUser().setNickName(nickName);
		BaseApplication.getInstance().getCurrentUser().setName(nickName);
		return phone;
	}

	/** A callback that keeps the answer (or the failure's message) to the call it started. */
	public static ResponeCallBack callback(final AtomicReference<Object> answer) {
		return new ResponeCallBack() {
			// Name of the API this callback's call started; answers for any other API are ignored.
			private String started;

			@Override
			public void onResponeStart(String apiName) {
				started = apiName;
			}

			@Override
			public void onLoading(String apiName, long count, long current) {
			}

			@Override
			public void onSuccess(String apiName, Object object) {
				if (apiName.equals(started)) {
					answer.set(object);
				}
			}

			@Override
			public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
				if (apiName.equals(started)) {
					// A failure is stored as a string, so waiters stop either way, and a cast to a
					// response type then throws.
					answer.set("failure " + errorNo + " " + strMsg);
				}
			}
		};
	}

	/**
	 * In the picture dialog the screen has just asked for, taps a button (camera or device
	 * pictures); the intent that starts.
	 */
	public static Intent pictureDialogButton(FragmentActivity activity, int button) {
		// Waits first for the dialog fragment tagged insertPicture and then for its view, since
		// each appears only after the looper runs.
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("insertPicture") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("insertPicture");
		idleUntil(() -> dialog.getView() != null);
		dialog.getView().findViewById(button).performClick();
		// Robolectric records the activity the click starts for a result instead of launching it,
		// and this returns that intent.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** In the picture dialog the screen has just asked for, takes a picture with the camera. */
	public static void takePicture(FragmentActivity activity) {
		Intent camera = pictureDialogButton(activity, R.id.take_picture);
		// Delivers a 20 by 20 bitmap under data, as a camera's thumbnail result would, to the
		// activity's result handling.
		shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
	}

	/** Hears the feed's refresh, as the nearby feed does. */
	public static class FeedListener {
		/**
		 * Counts the events delivered to onEventMainThread once the object is registered on the
		 * bus.
		 */
		public final java.util.concurrent.atomic.AtomicInteger refreshes = new java.util.concurrent.atomic.AtomicInteger();

		public void onEventMainThread(com.app.listener.EventRefreshNearTopic event) {
			refreshes.incrementAndGet();
		}
	}

	/** A small picture file on the device, in a folder below external storage. */
	protected static String pictureFile(String folder, String name) throws IOException {
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		// A 40 by 30 solid blue PNG, small enough to decode quickly.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** The current user releases a topic at a place, through the app's calls; the topic as listed. */
	protected Topic releaseTopic(String text, float lat, float lng, String... pictures) {
		NewAddress place = new NewAddress();
		place.setCity("北京");
		place.setCommunity("中关村");
		place.setLat(lat);
		place.setLng(lng);
		AtomicReference<Object> answer = new AtomicReference<Object>();
		RequestApiData.getInstance().releaseTopic(null, new ReleaseTopicRequest(1, text, 0, "",
				new ArrayList<String>(Arrays.asList(pictures)), place), ReleaseTopicResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		answer.set(null);
		long me = BaseApplication.getInstance().getCurrentUser().getId();
		RequestApiData.getInstance().getUserInfo(new GetUserInfoRequest(me), GetUserInfoResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		// Waits for the release, then reads the current user's profile and returns the first topic
		// it lists; a failure string in answer makes the cast throw.
		return ((GetUserInfoResponse) answer.get()).getListTopic().get(0);
	}

	/** Another user of the stand-in, on a session of their own. */
	protected class Other {
		public final User user;
		/**
		 * Cookie of this user's session, taken right after its login.
		 */
		private final String session;

		/** Logs the other user in; the device's own session is left without a user. */
		public Other(String nickName) {
			logIn(nickName);
			user = BaseApplication.getInstance().getCurrentUser();
			// Read right after logIn, while the cookie still belongs to this user; clearing it and
			// the current user afterwards lets the test log in the device's own user next.
			session = BasePreferences.getInstance().getJsessionCookie();
			BasePreferences.getInstance().setJsessionCookie("");
			BaseApplication.getInstance().setCurrentUser(null);
		}

		/** This user sends a text, through the app's own call on their session. */
		public void sends(long to, String text) {
			call(cb -> RequestApiData.getInstance().sendMsg(new SendMsgRequest("0", to, 1, text, 0L, "", ""),
					SendMsgResponse.class, cb));
		}

		/** This user comments on a topic with a text, through the app's own call on their session. */
		public void comments(long topicId, String text) {
			call(cb -> RequestApiData.getInstance().commentTopicChatItem(
					new CommentTopicChatItemRequest(topicId, 1, text, 0, "", ""), CommentTopicChatItemResponse.class, cb));
		}

		/** Makes a call on this user's session and waits for its answer; the device's session stays. */
		private void call(java.util.function.Consumer<ResponeCallBack> request) {
			// The device's cookie is saved so it can be put back once this user's call is
			// answered.
			String mine = BasePreferences.getInstance().getJsessionCookie();
			BasePreferences.getInstance().setJsessionCookie(session);
			AtomicReference<Object> answer = new AtomicReference<Object>();
			request.accept(callback(answer));
			idleUntil(() -> answer.get() != null);
			// Put back only after the answer, so any cookie stored while handling the response is
			// replaced by the device's own.
			BasePreferences.getInstance().setJsessionCookie(mine);
		}
	}
}
