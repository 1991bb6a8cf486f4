/*
 * Sends debug messages to Logcat under one fixed tag, so they can all be filtered together.
 */
package android.jiuliudaijia.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class MyLog {
	private static final String TAG = "jiuliudaijia";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
