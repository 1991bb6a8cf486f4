/*
 * Base for the app's screens: each one registers itself with MyApplication when created, so doExit
 * can later finish them all at once. Subclasses call initTitle only after setContentView, since it
 * looks up the included title bar's views. Stored values go through the single preferences file
 * named by Tools.SHARED_NAME, the same file Tools and ConfigActivity use, so a value written here
 * is what they read back. Server address, port and agent id come from a fresh Tools on every call,
 * so newly saved settings apply at once.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.jiuliudaijia.activity.LoginActivity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * 所有界面的父类：标题栏、提示、本地保存的数据、打电话、分享和退出。
 */
public class BaseActivity extends Activity {
	/**
	 * Eleven digits, a leading 1, then a second digit from 3 to 9: "13800138000" matches, while
	 * "12800138000" and any 10-digit number do not.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the screen would stay open when doExit runs.
		MyApplication.getInstance().addActivity(this);
	}

	/**
	 * 设置 include_title 的标题和左右按钮，文字为 null 的按钮不显示
	 */
	public void initTitle(String title, String leftText, String rightText,
			View.OnClickListener listener) {
		((TextView) findViewById(R.id.tv_include_title)).setText(title);
		// Both buttons get the same listener, so the click handler must tell them apart by view
		// id.
		initTitleButton(R.id.btn_include_title_left, leftText, listener);
		initTitleButton(R.id.btn_include_title_right, rightText, listener);
	}

	private void initTitleButton(int id, String text, View.OnClickListener listener) {
		Button btn = (Button) findViewById(id);
		// A null text hides the button with GONE, so it keeps no space; any other text, even "",
		// shows it.
		if (text == null) {
			btn.setVisibility(View.GONE);
		} else {
			btn.setText(text);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(listener);
		}
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** 11位手机号码 */
	public boolean isPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public String getAgentId() {
		return new Tools(this).getAgentId();
	}

	public String getIP() {
		return new Tools(this).getIP();
	}

	public String getPort() {
		return new Tools(this).getPort();
	}

	/** 已登录用户的手机号码 */
	public String getClientTel() {
		// Empty string when no phone was saved, or after Tools.clearUserInfo removed the key.
		return getStringFromShared("userTel", "");
	}

	private SharedPreferences getShared() {
		return getSharedPreferences(Tools.SHARED_NAME, Context.MODE_PRIVATE);
	}

	public String getStringFromShared(String key, String defValue) {
		return getShared().getString(key, defValue);
	}

	public boolean getBooleanFromShared(String key, boolean defValue) {
		return getShared().getBoolean(key, defValue);
	}

	public void writeObjectToShared(String key, Object value) {
		SharedPreferences.Editor editor = getShared().edit();
		// Booleans keep their type so getBooleanFromShared can read them back; everything else is
		// stored as text, and a null value becomes the text "null".
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		// commit writes synchronously before returning.
		editor.commit();
	}

	public boolean isNetWorkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and having no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 读取 res/raw 中的 UTF-8 文本 */
	public String getStringFromRaw(int rawId) {
		try (InputStream in = getResources().openRawResource(rawId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Decoding once at the end keeps a multi-byte character intact even when two 4096-byte
			// reads split it.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable resource gives "" rather than null.
			return "";
		}
	}

	public void sendAction(String action) {
		sendBroadcast(new Intent(action));
	}

	public void takePhone(String phone) {
		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
	}

	public void takePhone(int resId) {
		takePhone(getString(resId));
	}

	/** 拨打客服热线 */
	public void call_up() {
		// The number comes from the service_phone string resource.
		takePhone(R.string.service_phone);
	}

	/** 本机号码，取不到时为 "" */
	public String getLocNumber() {
		String number = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			number = tm.getLine1Number();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return number == null ? "" : number;
	}

	public void shareMSG(String msg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		startActivity(intent);
	}

	public void gotoLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	public String formatString(String str) {
		return str == null ? "" : str;
	}

	public boolean isHavedSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public LinearLayout createLayout(int orientation) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(orientation);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	/** 退出程序：取消 MainActivity 显示的通知，关闭所有界面 */
	public void doExit() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification id is the app_name resource id, so this cancels it only if it was
		// posted under that same id.
		nm.cancel(R.string.app_name);
		MyApplication.getInstance().exit();
	}
}
