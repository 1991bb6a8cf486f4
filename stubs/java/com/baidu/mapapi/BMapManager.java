// Stand-in for Baidu's map SDK: init stands for the key check at Baidu's licence server, which
// always refuses here; the listener hears MKEvent.ERROR_PERMISSION_DENIED later on the main thread.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.map.MKEvent;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public void init(String key, final MKGeneralListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onGetPermissionState(MKEvent.ERROR_PERMISSION_DENIED);
			}
		});
	}
}
