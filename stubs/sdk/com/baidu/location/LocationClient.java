// Stand-in for the Baidu location SDK's LocationClient (the SDK can't be had here). The position is
// the device's own: Android's LocationManager last known fix, GPS first, then network; with none,
// a BDLocation of type TypeNone. It is handed to the listeners on the main thread after start().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	/** Reports the device position to the listeners once, if the client is started. */
	public void requestLocation() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = lastKnown();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private BDLocation lastKnown() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		int[] types = { BDLocation.TypeGpsLocation, BDLocation.TypeNetWorkLocation };
		for (int i = 0; manager != null && i < providers.length; i++) {
			try {
				Location fix = manager.getLastKnownLocation(providers[i]);
				if (fix != null) {
					return new BDLocation(types[i], fix.getLatitude(), fix.getLongitude());
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider: try the next one
			}
		}
		return new BDLocation(BDLocation.TypeNone, 0, 0);
	}
}
