/*
 * Keeps the single application object, the list of open screens that BaseActivity adds to and exit
 * finishes, and the map manager field. getInstance returns null until onCreate has run.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用对象：保存打开的界面以便一起退出，以及地图 SDK 的管理对象。
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private List<Activity> activities = new ArrayList<Activity>();
	public BMapManager mBMapManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		// A screen added twice is kept once, so exit finishes it only once.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** 关闭所有界面 */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		// Clearing the list lets later screens be added afresh.
		activities.clear();
	}

	/** 地图 SDK 的网络和授权结果 */
	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			// Only logs the code; nothing else reacts to a map network error.
			Log.w("MyApplication", "map network state: " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.w("MyApplication", "map key refused: " + iError);
		}
	}
}
