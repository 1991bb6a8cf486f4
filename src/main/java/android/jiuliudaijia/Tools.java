/*
 * Reads the server settings and the user data from the app's one preferences file. Each setting
 * returns the value ConfigActivity saved, or the strings.xml default when the key is absent, and
 * getHttpURL joins address, port and web name into the base URL.
 */
package android.jiuliudaijia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 服务器地址、端口、站点名和代理号，以及本地保存的用户信息。
 * 地址、端口、站点名和代理号取自 ConfigActivity 保存的值，没有保存时取 strings.xml 中的默认值。
 */
public class Tools {
	/** 整个应用共用的 SharedPreferences 文件名 */
	public static final String SHARED_NAME = "jiuliudaijia";
	public static final String KEY_IP = "config_ip";
	public static final String KEY_PORT = "config_port";
	public static final String KEY_WEB_NAME = "config_web_name";
	public static final String KEY_AGENT_ID = "config_agent_id";

	private Context context;

	public Tools(Context context) {
		this.context = context;
	}

	private SharedPreferences getShared() {
		return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
	}

	public String getStringFromShared(String key, String defValue) {
		return getShared().getString(key, defValue);
	}

	/**
	 * Only a missing key falls back to the default; a saved empty string is returned as it is.
	 */
	private String getConfig(String key, int defResId) {
		return getStringFromShared(key, context.getString(defResId));
	}

	public String getIP() {
		return getConfig(KEY_IP, R.string.config_ip);
	}

	public String getPort() {
		return getConfig(KEY_PORT, R.string.config_port);
	}

	public String getWebName() {
		return getConfig(KEY_WEB_NAME, R.string.config_web_name);
	}

	public String getAgentId() {
		return getConfig(KEY_AGENT_ID, R.string.config_agent_id);
	}

	/** 形如 http://ip:port/webname/ */
	public String getHttpURL() {
		// With port 8080 and web name app, the result ends in ":8080/app/".
		return "http://" + getIP() + ":" + getPort() + "/" + getWebName() + "/";
	}

	/** 退出登录时清除本地保存的用户信息 */
	public void clearUserInfo() {
		// The config_ keys are not touched, so logging out keeps the server settings.
		getShared().edit().remove("userTel").remove("name")
				.remove("captcha_sessionid").commit();
	}
}
