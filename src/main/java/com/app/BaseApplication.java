/*
 * Keeps the process-wide session in memory and hands out shared objects built on first use.
 * onCreate must run before anything else, because it sets the instance that getInstance returns,
 * and BasePreferences and UmengEvent depend on that instance too. The request queue, both image
 * loaders and the location client are each made once under this object's lock, and both loaders
 * feed the same queue. A crash sets a stored flag and then passes on to the handler that was
 * installed before.
 */
package com.app;

import android.app.Application;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.app.constants.Constants;
import com.app.listener.LocationUpdate;
import com.app.model.Address;
import com.app.model.User;
import com.app.model.response.CheckUpdateResponse;
import com.app.model.response.GetCityListResponse;
import com.app.model.response.RegisterDeviceResponse;
import com.app.service.DfService;
import com.app.service.ScreenListenerServer;
import com.app.util.Tools;
import com.app.util.image.AppImageLoader;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.ArrayList;

/**
 * The application: the session state (current user and place, start-up answers), the Volley
 * queue with its image loaders, and the location client whose positions go to every attached
 * LocationUpdate.
 */
public class BaseApplication extends Application {

	/**
	 * Null until onCreate runs; it is static, so it lives as long as the process.
	 */
	private static BaseApplication instance;

	/**
	 * This and the other session fields below are held only in memory, so they are null again in a
	 * new process unless set anew.
	 */
	private User currentUser;

	private Address currentAddress;

	private GetCityListResponse cityList;

	private RegisterDeviceResponse registerDeviceResponse;

	private CheckUpdateResponse apiCheckVersion;

	private long lastRefreshMsgTime;

	private RequestQueue requestQueue;

	private AppImageLoader imageLoader;

	private AppImageLoader photoAlbumImgLoader;

	private LocationClient locationClient;

	/**
	 * Final and read by the location callback; attachLocationUpdate keeps each listener at most
	 * once, and delivery follows attach order.
	 */
	private final ArrayList<LocationUpdate> locationUpdates = new ArrayList<LocationUpdate>();

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Read before it is replaced, so the platform's own crash handling still follows the flag
		// write.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Comes first because the default handler may end the process; setAppCrash commits
				// synchronously, so the flag reaches storage before that happens.
				BasePreferences.getInstance().setAppCrash(true);
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		// the keep-alive services: they arm the poll and restart each other
		startService(new Intent(this, DfService.class));
		startService(new Intent(this, ScreenListenerServer.class));
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public Address getCurrentAddress() {
		return currentAddress;
	}

	public void setCurrentAddress(Address currentAddress) {
		this.currentAddress = currentAddress;
	}

	public GetCityListResponse getCityList() {
		return cityList;
	}

	public void setCityList(GetCityListResponse cityList) {
		this.cityList = cityList;
	}

	public RegisterDeviceResponse getRegisterDeviceResponse() {
		return registerDeviceResponse;
	}

	public void setRegisterDeviceResponse(RegisterDeviceResponse registerDeviceResponse) {
		this.registerDeviceResponse = registerDeviceResponse;
	}

	public CheckUpdateResponse getApiCheckVersion() {
		return apiCheckVersion;
	}

	public void setApiCheckVersion(CheckUpdateResponse apiCheckVersion) {
		this.apiCheckVersion = apiCheckVersion;
	}

	/**
	 * The release channel's id (meta-data release), "0" when none is given.
	 */
	public String getFid() {
		String fid = Tools.getMeta(Constants.META_RELEASE);
		// matches needs the whole text to be digits: "123" is returned as is, while null, "",
		// "12a" or "-1" all give "0".
		return fid != null && fid.matches("\\d+") ? fid : "0";
	}

	public long getLastRefreshMsgTime() {
		return lastRefreshMsgTime;
	}

	public void setLastRefreshMsgTime(long lastRefreshMsgTime) {
		this.lastRefreshMsgTime = lastRefreshMsgTime;
	}

	public synchronized RequestQueue getRequestQueue() {
		// Synchronized, so two first calls at once still build only one queue, which both image
		// loaders share.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	/**
	 * The loader of the lists' pictures and avatars (get(..., true) draws them round).
	 */
	public synchronized AppImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new AppImageLoader(getRequestQueue(), 8);
		}
		return imageLoader;
	}

	/**
	 * The loader of full-size pictures, with a larger memory cache.
	 */
	public synchronized AppImageLoader getPhotoAlbumImgLoader() {
		if (photoAlbumImgLoader == null) {
			photoAlbumImgLoader = new AppImageLoader(getRequestQueue(), 4);
		}
		return photoAlbumImgLoader;
	}

	/**
	 * The location client; each position it reports goes to every attached LocationUpdate.
	 */
	public synchronized LocationClient getLocationClient() {
		if (locationClient == null) {
			locationClient = new LocationClient(this);
			// Registered once, when the client is made; the client is not started here, so callers
			// start it and attach listeners themselves.
			locationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					// a copy: a listener may detach itself while it is called
					for (LocationUpdate update : new ArrayList<LocationUpdate>(locationUpdates)) {
						update.update(location);
					}
				}
			});
		}
		return locationClient;
	}

	public void attachLocationUpdate(LocationUpdate update) {
		// contains compares with equals, so attaching the same listener twice still gives one call
		// per position.
		if (!locationUpdates.contains(update)) {
			locationUpdates.add(update);
		}
	}

	public void detachLocationUpdate(LocationUpdate update) {
		// Removing a listener that is not attached changes nothing.
		locationUpdates.remove(update);
	}
}
