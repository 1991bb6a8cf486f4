// Stand-in for Baidu's location SDK, in place of its GPS: after start() or requestLocation() it
// posts to the main thread, to each registered listener, Android's last known location (GPS, else
// network) with its address from Android's Geocoder when that has one, else null. It reports
// nothing when no location is known, or when the client was stopped before the post ran.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		post();
	}

	public void requestLocation() {
		post();
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	// Posted, so a listener registered just after start() still hears it.
	private void post() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!started) {
					return;
				}
				LocationManager lm = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc == null) {
					loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (loc == null) {
					return;
				}
				BDLocation location = new BDLocation(loc.getLatitude(), loc.getLongitude(),
						address(loc));
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}

	private String address(Location loc) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> found = new Geocoder(context).getFromLocation(loc.getLatitude(),
					loc.getLongitude(), 1);
			if (found == null || found.isEmpty() || found.get(0).getMaxAddressLineIndex() < 0) {
				return null;
			}
			return found.get(0).getAddressLine(0);
		} catch (IOException e) {
			return null;
		}
	}
}
