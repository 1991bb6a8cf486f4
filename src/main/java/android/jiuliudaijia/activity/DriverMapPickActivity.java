/*
 * Shows drivers near the user on a Baidu map and in a pull-to-refresh list, and flags the user's
 * own drivers through a popup prompt. A location fix sets the static currentPoint. getDriverThread
 * then fetches both driver sets on a worker thread and posts them to handler, which redraws the
 * map markers, replaces the list adapter and shows or hides the "my drivers" prompt. The same
 * fetch is started again by the REFRESH_LIST broadcast poll, the pull-down header, opening the
 * popup and any later fix. Two buttons switch between the map and list views, and a tap on a
 * marker, list row or popup row opens DriverDetailActivity.
 */
package android.jiuliudaijia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.jiuliudaijia.BaseActivity;
import android.jiuliudaijia.MyApplication;
import android.jiuliudaijia.R;
import android.jiuliudaijia.adapter.DriverAdapter;
import android.jiuliudaijia.model.DriverLocationInfo;
import android.jiuliudaijia.service.HttpData;
import android.jiuliudaijia.utils.AsyncBitmapLoader;
import android.jiuliudaijia.view.PullToRefreshView;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 挑选司机，地图显示
 * 
 */
public class DriverMapPickActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshView.OnHeaderRefreshListener {
	private static final String TAG = "DriverMapPickActivity -->> ";

	private MapView mMapView = null;
	public LocationClient mLocationClient = null;
	public BDLocation currentBDLocation;
	/**
	 * Static, so the last fix outlives this activity instance. It is in microdegrees, latitude
	 * first, and stays null until the first fix; getDriverThread, onResume and the location button
	 * all read it.
	 */
	public static GeoPoint currentPoint;
	/**
	 * Also static; setCurrentPlaceAddress sets it on every fix and broadcasts the same text.
	 */
	public static String currentPlaceAddress;
	// 提示信息
	private ProgressBar proBar;
	private TextView tvSet, tvPop;
	private Button btnDvList, btnMap;
	private RelativeLayout rlayMap;
	private ImageView myLocation_imageView;// 返回用户当前位置
	private ImageView pric_imageView;// 返回收费标准
	private TextView back_textView;// 返回

	// 司机列表
	private ListView listvDriver;
	private PullToRefreshView pullView;
	/**
	 * The last list posted for msg_drivers. Marker indexes and list-row positions both index into
	 * it, so taps depend on it being the same list that was drawn.
	 */
	private List<DriverLocationInfo> listDriver;
	private DriverAdapter driverAdapter;
	// 地图司机的广播接收者
	private RefreshReceiver receiver;

	private MyLocationOverlay myLocationOverlay;
	/**
	 * Holds the user's coordinates in degrees for MyLocationOverlay. It is null until the first
	 * fix, then created once and updated in place.
	 */
	private LocationData locData;
	/**
	 * Lets only the first fix move the map; later fixes update the data without recentring.
	 */
	private boolean locationSuccess = false;

	/**
	 * Non-null exactly while the "my drivers" popup is showing. The dismiss listener and the
	 * prompt's toggle both reset it, and handler checks it before touching the popup list.
	 */
	private PopupWindow popMyDriver;
	/**
	 * A new adapter each refresh; the popup's row click reads items from whichever adapter is
	 * current at tap time.
	 */
	private DriverAdapter popAdapter;
	private ListView popList;
	private LinearLayout popRfh;
	private TextView popTv;

	private MyApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("***DriverMapPickActivity***onCreate:", "in");
		super.onCreate(savedInstanceState);
		app = (MyApplication) this.getApplication();
		// The map manager lives in the application and is built only once, before setContentView
		// inflates the layout that holds the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new MyApplication.MyGeneralListener());
		}
		setContentView(R.layout.mappick);
		// init must run before addListener, which registers on the views that init looks up.
		init();
		addListener();
		// 启动定位服务
		startLocation();
	}

	/**
	 * Fixes the zoom at 15, turns off rotation, looks up the views and starts the list with a
	 * placeholder row.
	 */
	private void init() {
		mMapView = (MapView) findViewById(R.id.mapview_mappick);
		MapController mapController = mMapView.getController();
		mapController.setZoom(15);
		mapController.setRotationGesturesEnabled(false);
		mapController.setRotateWithTouchEventCenterEnabled(false);

		myLocation_imageView = (ImageView) findViewById(R.id.myLocation_imageView);
		pric_imageView = (ImageView) findViewById(R.id.pric_imageView);
		back_textView = (TextView) findViewById(R.id.back_textView);
		tvSet = (TextView) findViewById(R.id.tv_mappick_setting);
		tvPop = (TextView) findViewById(R.id.tv_mappick_showpop);
		tvPop.setText("点击查看我的司机");
		btnDvList = (Button) findViewById(R.id.btn_mappick_driver_list);
		btnMap = (Button) findViewById(R.id.btn_mappick_map);
		rlayMap = (RelativeLayout) findViewById(R.id.rlay_mappick_map);
		// The two buttons mark the current mode by which one is disabled. A disabled btnMap means
		// map mode, and onResume relies on that.
		if (btnDvList.isEnabled()) {
			btnMap.setEnabled(false);
		}
		listvDriver = (ListView) findViewById(R.id.list_mappick_driver);
		pullView = (PullToRefreshView) findViewById(R.id.pullview_mappick);
		// A null list makes refrushListView show a single placeholder row.
		refrushListView(null);

	}

	/**
	 * Asks for bd09ll coordinates plus address text, rescanning every 20000 ms. The listener stops
	 * the client after each fix, so the scan span only matters until that fix or until the
	 * location button restarts the client.
	 */
	private void startLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setPriority(2);
		// 毫秒
		option.setScanSpan(20000);
		option.setAddrType("all");
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		mLocationClient.requestLocation();
		mLocationClient.registerLocationListener(new MyLocationListenner());
	}

	/**
	 * Runs on the main thread and receives what getDriverThread posts. msg_drivers rebuilds the
	 * overlays: it puts back the user's marker from locData, adds one marker per driver and gives
	 * the same list to the list view. msg_my_drivers shows the prompt, or hides it and closes the
	 * popup when the result is null.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_drivers:
				// Kept in the field so that marker taps and row taps index into the same list
				// drawn here.
				listDriver = (List<DriverLocationInfo>) msg.obj;
				mMapView.getOverlays().clear();
				refreshOverlay(locData);
				// Null covers no point, an empty result and a failed request. The map then shows
				// only the user, and the list shows the placeholder.
				if (listDriver == null) {
					refrushListView(null);
					break;
				}
				// 司机的图片
				MyItemizedOverlay overlay = new MyItemizedOverlay(
						getResources().getDrawable(R.drawable.driver_free),
						mMapView);
				// Each item sets its own marker, so the drawable passed to the overlay's
				// constructor serves only as a default.
				for (DriverLocationInfo item : listDriver) {
					// Any status other than statusAvaible draws the busy image.
					int resid = R.drawable.driver_task;
					if (item.getDriverStatus().equals(DriverLocationInfo.statusAvaible)) {
						resid = R.drawable.driver_free;
					}
					// Coordinates arrive as decimal strings. For example "39.915" becomes 39915000
					// microdegrees below, and the int cast drops any fraction left after scaling.
					double lat = Double.parseDouble(item.getDriverLat());
					double lon = Double.parseDouble(item.getDriverLon());
					// 用给定的经纬度构造一个GeoPoint，单位是微度 (度 * 1E6)
					GeoPoint pt = new GeoPoint((int) (lat * 1E6),
							(int) (lon * 1E6));
					// 构造一个OverlayItem
					OverlayItem overlayItem = new OverlayItem(pt, "", "");
					// The marker is a bitmap rendered from the pop_mark layout, with the driver's
					// name over the status image.
					overlayItem.setMarker(getDrawableFromView(
							item.getDriverName(), resid));
					overlay.addItem(overlayItem);
				}
				mMapView.getOverlays().add(overlay);
				mMapView.refresh();
				refrushListView(listDriver);
				break;
			case msg_my_drivers: {
				List<DriverLocationInfo> myList = (List<DriverLocationInfo>) msg.obj;
				if (myList != null) {
					// The beep plays only when the prompt goes from hidden to visible, not on
					// every poll that still finds drivers.
					if (tvPop.getVisibility() == View.GONE) {
						tvPop.setVisibility(View.VISIBLE);
						playMedia(R.raw.my_beep);
					}
					// With the popup open, its list is refreshed in place. With it closed, only
					// the prompt changes.
					if (popMyDriver != null)
						refrushPopListView(myList);
				} else {
					tvPop.setVisibility(View.GONE);
					if (popMyDriver != null)
						popMyDriver.dismiss();
				}
			}
				break;
			}
		}
	};
	/**
	 * Declared after handler, yet allowed as case labels in its switch because final fields with
	 * constant initialisers are compile-time constants.
	 */
	final int msg_drivers = 1, msg_my_drivers = 2;

	/**
	 * 显示司机的图片 参数提供要显示的View
	 */
	public BitmapDrawable getDrawableFromView(String text, int resid) {

		// 解析XML文件。获取View
		View view = LayoutInflater.from(this).inflate(R.layout.pop_mark, null);
		TextView tvPop = (TextView) view.findViewById(R.id.tv_pop_mark);
		tvPop.setBackgroundResource(resid);
		tvPop.setText(text);
		// Measuring with UNSPECIFIED gives the detached view its natural size, and layout applies
		// that size; without both steps the view would have zero size and no cache bitmap to
		// snapshot.
		view.setDrawingCacheEnabled(true);
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap newbmp = view.getDrawingCache();
		return new BitmapDrawable(newbmp);
	}

	/**
	 * Removes every overlay and adds back only the user's location marker. handler calls it before
	 * adding drivers, so the user's overlay is always first in the list.
	 */
	private void refreshOverlay(LocationData locData) {
		mMapView.getOverlays().clear();
		myLocationOverlay = new MyLocationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();
	}

	private void addListener() {
		myLocation_imageView.setOnClickListener(this);
		pric_imageView.setOnClickListener(this);
		back_textView.setOnClickListener(this);
		tvSet.setOnClickListener(this);
		tvPop.setOnClickListener(this);
		btnDvList.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		listvDriver.setOnItemClickListener(this);
		pullView.setOnHeaderRefreshListener(this);
	}

	/**
	 * MediaPlayer.create returns an already prepared player or null. A null ends in the catch, so
	 * a missing sound fails silently. Each player is released once its beep has played.
	 */
	public void playMedia(int rawId) {
		MediaPlayer mediaPlayer = MediaPlayer.create(DriverMapPickActivity.this,
				rawId);
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null list is replaced by a one-item list whose driver name is "-1", a sentinel that
	 * onItemClick skips, and the method then calls itself once with that list. Every call builds a
	 * fresh adapter, and clearing the field right away leaves the ListView as its only holder.
	 */
	private void refrushListView(List<DriverLocationInfo> listDriver) {
		Log.i("***DriverMapPickActivity***refrushListView:", "in:"
				+ (listDriver == null));
		if (listDriver == null) {
			listDriver = new ArrayList<DriverLocationInfo>();
			DriverLocationInfo item = new DriverLocationInfo();
			item.setDriverName("-1");
			listDriver.add(item);
			refrushListView(listDriver);
		} else {
			driverAdapter = new DriverAdapter(this, listDriver,
					R.layout.listitem_driver);
			listvDriver.setAdapter(driverAdapter);
			driverAdapter = null;
		}
	}

	/**
	 * handler calls it only with a non-null list while the popup is open, so in practice the else
	 * branch runs: it hides the loading row and fills the list.
	 */
	private void refrushPopListView(List<DriverLocationInfo> listDriver)
			throws NullPointerException {
		if (listDriver == null) {
			proBar.setVisibility(View.GONE);
			tvPop.setVisibility(View.GONE);
		} else {
			popRfh.setVisibility(View.GONE);
			popAdapter = new DriverAdapter(this, listDriver,
					R.layout.listitem_driver_translate);
			popList.setAdapter(popAdapter);
		}
	}

	/**
	 * Receivers of the update action get the address text in the strAddr extra.
	 */
	public void setCurrentPlaceAddress(String addr) {
		currentPlaceAddress = addr;
		Intent it = new Intent();
		it.setAction("android.zjw.mylocation.update");
		it.putExtra("strAddr", addr);
		sendBroadcast(it);
	}

	/**
	 * Inflates the popup layout and points the popList, popRfh, popTv and proBar fields at its
	 * views for refrushPopListView. It then builds a full-width, focusable popup that an outside
	 * touch closes. The empty BitmapDrawable background is what lets outside touches and the back
	 * key dismiss a PopupWindow. The prompt reads as a close label while the popup is open, and
	 * the dismiss listener restores it.
	 */
	protected PopupWindow createPopupWindow(int resid, ViewGroup.LayoutParams params) {
		LinearLayout layWindow = (LinearLayout) LayoutInflater.from(this)
				.inflate(resid, null);
		if (params == null)
			layWindow.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		else
			layWindow.setLayoutParams(params);
		popList = (ListView) layWindow.findViewById(R.id.listview_pop_mydriver);
		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Any exception, such as a tap before popAdapter exists, is printed and the
					// tap does nothing.
					DriverLocationInfo dInfo = popAdapter.getItem(position);
					startDriverDetailActivity(dInfo, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		popRfh = (LinearLayout) layWindow.findViewById(R.id.linear_pop_mydriver);
		popTv = (TextView) layWindow.findViewById(R.id.tv_pop_mydrive_loading);
		proBar = (ProgressBar) layWindow.findViewById(R.id.pro_pop_mydriver_loading);
		PopupWindow result = new PopupWindow(this);
		result.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		result.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		result.setBackgroundDrawable(new BitmapDrawable());
		result.setContentView(layWindow);
		result.setFocusable(true);
		result.setTouchable(true);
		result.setOutsideTouchable(true);
		result.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				tvPop.setText("点击查看我的司机");
				popMyDriver = null;
			}
		});
		tvPop.setText("点击关闭");
		return result;
	}

	/**
	 * 
	 * 获取该代理的所有一定范围内的司机信息
	 * 
	 * */
	private List<DriverLocationInfo> getDriverLocationInfo(GeoPoint gp) {
		HttpData hd = new HttpData(getApplicationContext());
		if (gp != null) {
			try {
				// 获取内容
				List<DriverLocationInfo> driverLocationInfoList = hd
						.getDriverLocationInfoList(gp.getLongitudeE6() * 1.0f
								/ 1E6 + "", gp.getLatitudeE6() * 1.0f / 1E6 + "",
								getAgentId());

				if (driverLocationInfoList.size() == 0) {
					driverLocationInfoList = null;
				}
				return driverLocationInfoList;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 获取我的司机
	 * */
	private List<DriverLocationInfo> getMyDriverInfo(GeoPoint gp) {
		HttpData hd = new HttpData(getApplicationContext());
		if (gp != null) {

			try {
				// 获取内容
				List<DriverLocationInfo> myDriverInfo = hd.getDriverInfo(
						gp.getLongitudeE6() * 1.0f / 1E6 + "",
						gp.getLatitudeE6() * 1.0f / 1E6 + "", getAgentId());
				if (myDriverInfo.size() == 0) {
					myDriverInfo = null;
				}
				return myDriverInfo;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Positions line up with listDriver because the list adapter is built from that same list. The
	 * "-1" placeholder row is skipped, and any exception, for example listDriver still being null,
	 * rebuilds the list.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			DriverLocationInfo dInfo = listDriver.get(position);
			if (!dInfo.getDriverName().equals("-1")) {
				startDriverDetailActivity(dInfo, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			refrushListView(listDriver);
		}
	}

	/**
	 * isCall is true only for rows picked from the "my drivers" popup. The map is hidden before
	 * leaving, and onResume shows it again if map mode is active.
	 */
	private void startDriverDetailActivity(DriverLocationInfo dInfo,
			boolean isCall) {
		mMapView.setVisibility(View.GONE);
		Intent intent = new Intent(this, DriverDetailActivity.class);
		intent.putExtra("dInfo", dInfo);
		intent.putExtra("isCall", isCall);
		startActivity(intent);
	}

	/**
	 * 定位监听，收到位置后更新当前位置并刷新司机信息
	 */
	class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				currentBDLocation = location;
				// GeoPoint takes latitude first, both in microdegrees.
				currentPoint = new GeoPoint((int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6));

				setCurrentPlaceAddress(location.getAddrStr());
				if (!locationSuccess) {
					locationSuccess = true;
					mMapView.getController().animateTo(currentPoint);
					mMapView.getController().setCenter(currentPoint);
				}
				// Stopping after each fix means each start of the client yields one fix-driven
				// fetch; the location button restarts it for a new one.
				mLocationClient.stop();
				getDriverThread();
				if (locData == null) {
					locData = new LocationData();
				}
				locData.longitude = location.getLongitude();
				locData.latitude = location.getLatitude();
				showToast("定位成功");

			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * The null check keeps the receiver to one registration per instance. Only onDestroy
	 * unregisters it, so polls keep running while the activity is stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (receiver == null) {
			receiver = new RefreshReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.REFRESH_LIST");
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Each broadcast starts a poll that fetches drivers 1 s later and then every 15 s, six times
	 * in all (about 1, 16, 31, 46, 61 and 76 s). It then cancels itself so a later broadcast can
	 * start a new run. A broadcast during a run only resets count, which gives six more polls from
	 * that point. The receiver's lock keeps a reset and the sixth poll's cancel apart; onDestroy
	 * cancels a run still going.
	 */
	class RefreshReceiver extends BroadcastReceiver {
		Timer timer;
		TimerTask timerTask;
		int count = 0;

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.REFRESH_LIST")) {
				if (timer == null) {
					timer = new Timer();
					timerTask = new TimerTask() {
						@Override
						public void run() {
							getDriverThread();
							synchronized (RefreshReceiver.this) {
								count++;
								if (count == 6) {
									count = 0;
									timer.cancel();
									timerTask.cancel();
									timer = null;
									timerTask = null;
								}
							}
						}
					};
					timer.schedule(timerTask, 1000, 15 * 1000);
				} else {
					count = 0;
				}
			}
		}
	}

	/**
	 * Reads the static currentPoint once, so both requests use the same point. msg_drivers is sent
	 * only when a point is known. msg_my_drivers is always sent and carries null when there is no
	 * point, which hides the "my driver" prompt.
	 */
	private void getDriverThread() {
		new Thread() {
			@Override
			public void run() {
				GeoPoint gp = currentPoint;
				if (gp != null) {
					try {
						Message msg = handler.obtainMessage(msg_drivers,
								getDriverLocationInfo(gp));
						handler.sendMessage(msg);
					} catch (Exception e) {
						// An exception while building the message still posts msg_drivers with
						// null, so the map and list fall back to their empty state.
						Message msg = handler.obtainMessage(msg_drivers, null);
						handler.sendMessage(msg);
					}
				}
				Message msg = Message.obtain(handler, msg_my_drivers, getMyDriverInfo(gp));
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_textView:// 返回
			Intent intentback = new Intent(this, HomeActivity.class);
			startActivity(intentback);
			break;
		case R.id.btn_mappick_driver_list:
			// Switches to the list: the disabled button marks the visible mode, and the map views
			// are hidden.
			btnDvList.setEnabled(false);
			btnMap.setEnabled(true);
			pullView.setVisibility(View.VISIBLE);
			rlayMap.setVisibility(View.GONE);
			mMapView.setVisibility(View.GONE);
			break;
		case R.id.btn_mappick_map:
			btnDvList.setEnabled(true);
			btnMap.setEnabled(false);
			pullView.setVisibility(View.GONE);
			rlayMap.setVisibility(View.VISIBLE);
			mMapView.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_mappick_setting:
			// The is_login preference decides whether the settings screen or the login screen
			// opens.
			if (getBooleanFromShared("is_login", false)) {
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_mappick_showpop:
			// The prompt toggles the popup. Opening it also starts a fetch, whose msg_my_drivers
			// fills the new list.
			if (popMyDriver != null) {
				popMyDriver.dismiss();
				popMyDriver = null;
			} else {
				popMyDriver = this.createPopupWindow(
						R.layout.pop_mydriver, null);
				popMyDriver.showAsDropDown(tvPop);
				getDriverThread();
			}
			break;
		case R.id.pric_imageView:// 收费标准
			Intent it = new Intent(this, HtmlActivity.class);
			it.putExtra("title", "收费标准");
			it.putExtra("url", getResources().getString(R.string.url_price));
			startActivity(it);
			break;
		case R.id.myLocation_imageView:// 返回用户
			// Recentres at zoom 15 on the last fix and restarts the client. Its next fix refreshes
			// the drivers and stops the client again.
			if (currentPoint != null) {
				mMapView.getController().setZoom(15);
				mMapView.getController().setCenter(currentPoint);
				if (mLocationClient != null) {
					mLocationClient.start();
				}
				mLocationClient.requestLocation();
			} else {
				showToast("系统暂时无法确定您的位置");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Reverses onPause: the map is shown again only in map mode, then recentred on the last fix.
	 * The login label and the reserved-order badge are read from shared preferences each time. The
	 * badge hides for "0", which is also the default when nothing is stored.
	 */
	@Override
	protected void onResume() {
		if (!btnMap.isEnabled()) {
			mMapView.setVisibility(View.VISIBLE);
		}
		mMapView.onResume();
		if (currentPoint != null) {
			mMapView.getController().setCenter(currentPoint);
		}
		if (getBooleanFromShared("is_login", false)) {
			tvSet.setText("设置");
		} else {
			tvSet.setText("登录");
		}
		String count = getStringFromShared("count_reservorder", "0");
		TextView tvCount = (TextView) this.getWindow().getContainer().findViewById(R.id.tv_order_count);
		if ("0".equals(count)) {
			tvCount.setVisibility(View.GONE);
		} else {
			tvCount.setVisibility(View.VISIBLE);
			tvCount.setText(count);
		}

		super.onResume();
	}

	/**
	 * For each driver last shown, asks AsyncBitmapLoader to release the bitmap under a URL built
	 * from getIP, getPort and the driver's photo path.
	 */
	@Override
	protected void onDestroy() {
		Log.i("***DriverMapPickActivity***onDestroy:", "in");
		if (listDriver != null && listDriver.size() > 0) {
			Log.i("***DriverMapPickActivity***onDestroy listDriver.size():",
					listDriver.size() + "");
			for (int i = 0; i < listDriver.size(); i++) {
				String imgUrl = listDriver.get(i).getDriverPhotoUrl();
				String baseUrl = "http://" + getIP() + ":" + getPort()
						+ imgUrl;
				AsyncBitmapLoader.getInstance().releaseBitmap(baseUrl);
			}
		}
		mMapView.destroy();
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
		unregisterReceiver(receiver);
		// Takes the receiver's lock so the cancel cannot interleave with a poll's count check or a
		// broadcast's reset.
		synchronized (receiver) {
			if (receiver.timer != null) {
				receiver.timer.cancel();
			}
		}
		myLocation_imageView.setImageBitmap(null);
		super.onDestroy();
	}

	/**
	 * Hides the map while pausing it; onResume decides whether to show it again.
	 */
	@Override
	protected void onPause() {
		mMapView.onPause();
		mMapView.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The MapView saves its own state into the same bundle, after the activity's.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Item index i is listDriver's entry i, because handler adds one item per entry in list order.
	 */
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		public MyItemizedOverlay(Drawable drawable, MapView mapView) {
			super(drawable, mapView);
		}

		protected boolean onTap(int index) {
			startDriverDetailActivity(listDriver.get(index), false);
			return super.onTap(index);
		}
	}

	/**
	 * Waits 1 s, then closes the header with the local time as its label and starts a fetch. The
	 * list changes later, when msg_drivers arrives, not when the header closes.
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		pullView.postDelayed(new Runnable() {

			public void run() {
				pullView.onHeaderRefreshComplete("更新于:"
						+ new Date().toLocaleString());
				pullView.onHeaderRefreshComplete();
				getDriverThread();
			}
		}, 1000);

	}
}
