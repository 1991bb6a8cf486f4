/*
 * Runs as an AsyncTask. onPreExecute may show a progress dialog. doInBackground fetches
 * VersionInfo through HttpData and compares it with the local version string. onPostExecute
 * dismisses the dialog and acts on the resulting code. versionInfo is written on the worker thread
 * and read on the UI thread only after the task has completed, which AsyncTask's ordering
 * guarantees. Any exception, including a malformed version number, maps to FAILED.
 */
package android.jiuliudaijia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.jiuliudaijia.R;
import android.jiuliudaijia.activity.DownLoadHtmlActivity;
import android.jiuliudaijia.model.VersionInfo;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;

/**
 * 检查升级：向服务器取最新版本，与 R.string.version 比较，有新版本时提示下载（打开其下载页）。
 * showProgressDialog(false)（启动时）不显示进度框，已是最新或出错时也不提示。
 */
public class UpdateTask extends AsyncTask<Void, Void, Integer> {

	private static final int FAILED = -1;
	private static final int CURRENT = 0;
	private static final int NEWER = 1;

	private Activity activity;
	private boolean isShowDialog = true;
	private ProgressDialog proDialog;
	private VersionInfo versionInfo;

	public UpdateTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Must be called before execute, since onPreExecute reads the flag.
	 */
	public void showProgressDialog(boolean isShow) {
		this.isShowDialog = isShow;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isShowDialog) {
			proDialog = new ProgressDialog(activity);
			proDialog.setMessage("正在检查新版本...");
			proDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			versionInfo = new HttpData(activity.getApplicationContext()).getVersionInfo();
			String local = activity.getString(R.string.version);
			// Example: server 1.10 against local 1.9 compares 10 with 9, giving NEWER; an equal or
			// older server version both give CURRENT.
			return compare(versionInfo.getVersion(), local) > 0 ? NEWER : CURRENT;
		} catch (Exception e) {
			e.printStackTrace();
			return FAILED;
		}
	}

	/** 按“.”分段逐段比较数字版本号，如 1.2 > 1.0，1.0.1 > 1.0 */
	private static int compare(String server, String local) {
		String[] a = server.split("\\.");
		String[] b = local.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A missing segment counts as 0, so 1.0 and 1.0.0 are equal; a non-numeric segment
			// throws NumberFormatException, which doInBackground turns into FAILED.
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				return x - y;
			}
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (proDialog != null) {
			proDialog.dismiss();
		}
		// A newer version is offered even in the silent startup check; only the CURRENT and FAILED
		// messages depend on isShowDialog.
		if (result == NEWER) {
			String desc = versionInfo.getDescription();
			new AlertDialog.Builder(activity)
					.setTitle("发现新版本 " + versionInfo.getVersion())
					.setMessage(desc == null ? "" : desc)
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The download page opens inside the app with the server's download
							// URL as the url extra.
							Intent intent = new Intent(activity, DownLoadHtmlActivity.class);
							intent.putExtra("url", versionInfo.getDownloadUrl());
							activity.startActivity(intent);
						}
					}).setNegativeButton("以后再说", null).show();
		} else if (isShowDialog) {
			if (result == CURRENT) {
				Utils.showDailog(activity, "已是最新版本");
			} else {
				Utils.showToast(activity, "检查更新失败");
			}
		}
	}
}
