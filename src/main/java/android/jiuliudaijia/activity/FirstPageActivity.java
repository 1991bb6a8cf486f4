/*
 * Shows a splash screen, makes sure a folder exists on external storage and asks the server
 * whether invites are open. The answer is stored under the shared key "isopen_invited". One second
 * after that check ends, the screen opens NaviActivity on first use or HomeActivity otherwise,
 * then finishes. The redirect Runnable is built in onCreate but posted only from the task's
 * onPostExecute, so navigation always waits for the network check.
 */
package android.jiuliudaijia.activity;

import android.content.Intent;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.R;
import android.jiuliudaijia.service.HttpData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;

public class FirstPageActivity extends BaseActivity {
	final Handler handler = new Handler();
	Runnable runnable = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("***FirstPageActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstpage);
		// mkdir creates only the last path level, and its result is not checked.
		File file = new File("/sdcard/1idriven/");
		if (!file.exists()) {
			file.mkdir();
		}// 判断文件夹是否存在，没有则创建

		// 调转到主界面
		runnable = new Runnable() {
			@Override
			public void run() {
				// The flag defaults to true, so a device with no stored value goes to
				// NaviActivity; this class never writes that flag.
				boolean isFristUsed = getBooleanFromShared(
						"is_frist_used", true);
				if (isFristUsed) {
					Intent intent = new Intent();
					intent.setClass(FirstPageActivity.this, NaviActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(FirstPageActivity.this, HomeActivity.class);
					startActivity(intent);
				}
				finish();
			}
		};
		new InviteCheckTask().execute();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (runnable != null) {
				// Removes a redirect that is already queued. If the check is still running,
				// nothing is queued yet, and the isFinishing guard in onPostExecute stops a later
				// post.
				handler.removeCallbacks(runnable);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class InviteCheckTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Stays null when there is no network or the call throws, and null is stored as false
			// below.
			Boolean isOpen = null;
			try {
				if (isNetWorkAvailable(FirstPageActivity.this)) {
					HttpData httpData = new HttpData(FirstPageActivity.this);
					isOpen = httpData.isInviteAvaliable(getAgentId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isOpen;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The redirect is posted only once the check has finished, one second later, and not
			// after Back has closed the splash.
			if (!isFinishing()) {
				handler.postDelayed(runnable, 1000);
			}
			// False is written first and replaced only by an explicit TRUE, so being offline, a
			// null result or an error all leave invites off.
			writeObjectToShared("isopen_invited", false);
			if (result != null && result) {
				writeObjectToShared("isopen_invited", true);
			}
		}
	}
}
