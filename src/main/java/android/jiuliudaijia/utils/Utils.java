/*
 * Small UI helpers: a one-button alert whose OK only dismisses it, with 提示 as the default title,
 * and a short Toast.
 */
package android.jiuliudaijia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * 提示框和 Toast
 */
public class Utils {

	public static void showDailog(Activity activity, String msg) {
		showDailog(activity, "提示", msg);
	}

	public static void showDailog(Activity activity, String title, String msg) {
		// Takes an Activity rather than any Context, because the dialog needs a window.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
