/*
 * Robolectric tests that drive MainActivity's map tab against a local StubServer on port 18080.
 * Each test starts the server in setUp, builds the tab, waits for the drivers to load, then works
 * the UI and checks started intents, dialogs, toasts and list contents. Loads finish on other
 * threads, so assertions that depend on them go through waitFor. tearDown stops the server unless
 * a test has already stopped it and set the field to null.
 */
package android.jiuliudaijia;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.jiuliudaijia.activity.DriverDetailActivity;
import android.jiuliudaijia.activity.DriverMapPickActivity;
import android.jiuliudaijia.activity.HtmlActivity;
import android.jiuliudaijia.activity.LoginActivity;
import android.jiuliudaijia.activity.MainActivity;
import android.jiuliudaijia.model.DriverLocationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import server.StubServer;

import static android.jiuliudaijia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drivers near me, and driver detail and booking, from the map tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriversTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(18080);
		locateNearDrivers();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}


	/** The map tab of the main tabs, once its first drivers are listed. */
	private DriverMapPickActivity mapTab() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tab's activity is looked up by its tag in MainActivity's LocalActivityManager, so
		// the test works on the same instance the tabs host.
		DriverMapPickActivity map = (DriverMapPickActivity) main.getLocalActivityManager().getActivity("tab_1");
		ListView list = map.findViewById(R.id.list_mappick_driver);
		// More than one row means real drivers rather than a placeholder; the server-down case
		// below shows a single row.
		waitFor(() -> list.getCount() > 1);
		return map;
	}

	/**
	 * Clicks OK on the newest dialog, then idles the main looper so work posted by the click
	 * handler runs before the next check.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String name(Adapter a, int i) {
		return ((DriverLocationInfo) a.getItem(i)).getDriverName();
	}

	/**
	 * Turns a row's distance text into metres: 1.2公里 gives 1200 and 350米 gives 350, so rows in
	 * kilometres and rows in metres compare on one scale.
	 */
	private static double metres(String distance) {
		return distance.endsWith("公里") ? Double.parseDouble(distance.replace("公里", "")) * 1000
				: Double.parseDouble(distance.replace("米", ""));
	}

	@Test
	public void driversOnTheMapAndInTheList() throws Exception {
		DriverMapPickActivity map = mapTab();
		assertTrue(ShadowToast.showedToast("定位成功"));

		// One marker per driver: its background green when 空闲, red otherwise (1003, 1007 are busy).
		MapView mapView = map.findViewById(R.id.mapview_mappick);
		int free = 0, busy = 0;
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				// Overlay items and their markers are read by reflection from the fields named
				// items and marker.
				for (Object item : (List<?>) ReflectionHelpers.getField(o, "items")) {
					BitmapDrawable marker = ReflectionHelpers.getField(item, "marker");
					// Pixel (1, 1) lies inside the marker's coloured background, so comparing its
					// green and red channels tells the two kinds apart.
					int pixel = marker.getBitmap().getPixel(1, 1);
					if (Color.green(pixel) > Color.red(pixel)) free++; else busy++;
				}
			}
		}
		// Eight plus two makes the ten drivers that list mode shows below.
		assertEquals(8, free);
		assertEquals(2, busy);

		// List mode: the same ten drivers, nearest first, each row with its distance.
		map.findViewById(R.id.btn_mappick_driver_list).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.pullview_mappick).getVisibility());
		ListView list = map.findViewById(R.id.list_mappick_driver);
		assertEquals(10, list.getCount());
		assertEquals("王建国", name(list.getAdapter(), 0));
		// Distances must never decrease; starting from 0 lets the first row pass.
		double last = 0;
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are built straight from the adapter, so rows outside the visible area are
			// checked too.
			View row = list.getAdapter().getView(i, null, list);
			String distance = ((TextView) row.findViewById(R.id.tv_listitem_driver_distance)).getText().toString();
			assertTrue(metres(distance) >= last);
			last = metres(distance);
		}

		// The price image opens the price page.
		map.findViewById(R.id.btn_mappick_map).performClick();
		map.findViewById(R.id.pric_imageView).performClick();
		Intent price = shadowOf(map).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), price.getComponent().getClassName());
		assertEquals(app.getString(R.string.url_price), price.getStringExtra("url"));

		// Server gone: pulling the list down refreshes it to the "no driver" row, which opens nothing.
		server.stop();
		// Setting the field to null keeps tearDown from stopping the server a second time.
		server = null;
		map.findViewById(R.id.btn_mappick_driver_list).performClick();
		View pull = map.findViewById(R.id.pullview_mappick);
		long t = SystemClock.uptimeMillis();
		// Raw Y goes from 20 to 400 to 800. PullToRefreshView keeps 30% of each move, so the
		// header travels 114 + 120 = 234 pixels, which reaches release as long as the header is at
		// most 234 pixels tall. The first move is downward while the list is at its top, so it is
		// intercepted.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_MOVE, 800 }, { MotionEvent.ACTION_UP, 800 } };
		for (int[] m : moves) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
		}
		// Lets the refresh's posted UI work run for up to a second before polling for the result.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> list.getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(app.getString(R.string.no_driver),
				((TextView) row.findViewById(R.id.tv_tasklist_main_none)).getText().toString());
		// Clicking the placeholder row must start no activity.
		list.performItemClick(row, 0, 0);
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void detailCommentsAndBooking() throws Exception {
		DriverMapPickActivity map = mapTab();
		ListView list = map.findViewById(R.id.list_mappick_driver);
		// The first row is the nearest driver, 王建国, as the previous test checks.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(map).getNextStartedActivity();
		// Robolectric does not launch started activities by itself, so the detail screen is built
		// from the captured intent.
		DriverDetailActivity detail = Robolectric.buildActivity(DriverDetailActivity.class, open).setup().get();

		assertEquals("王建国", ((TextView) detail.findViewById(R.id.tv_driver_detail_name)).getText().toString());
		assertEquals("空闲", ((TextView) detail.findViewById(R.id.tv_driver_detail_status)).getText().toString());
		assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.ratingbar_driver_detail)).getRating(), 0);
		// The distance appears in the phone-number field as 距离: followed by whole metres.
		assertTrue(((TextView) detail.findViewById(R.id.tv_driver_detail_phonum)).getText().toString()
				.matches("距离:\\d+米"));
		View photo = detail.findViewById(R.id.img_driver_detail_pic);
		// The photo loads asynchronously; a width of 96 tells the downloaded image apart from the
		// default background.
		waitFor(() -> photo.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getBackground()).getBitmap().getWidth() == 96);

		// Comments: the first 10, then "load more" brings the last 3.
		ListView comments = detail.findViewById(R.id.listview_driver_detail);
		// A load-more footer wraps the adapter in a HeaderViewListAdapter, so counts are read from
		// the wrapped adapter to leave the footer out.
		Adapter adapter = ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter();
		waitFor(() -> adapter.getCount() == 10);
		detail.findViewById(R.id.tv_loading).performClick();
		waitFor(() -> adapter.getCount() == 13);
		assertEquals("评论加载完毕", ShadowToast.getTextOfLatestToast());
		// After the last page, the footer is removed.
		assertEquals(0, comments.getFooterViewsCount());

		// Booking while logged out opens the login screen.
		View book = detail.findViewById(R.id.btn_driver_detail_resver);
		book.performClick();
		// Booking first asks for confirmation, and confirm accepts it.
		confirm();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// Logged in: booked; the map tab then shows "my drivers", whose popup lists this driver.
		app.getSharedPreferences(Tools.SHARED_NAME, 0).edit().putBoolean("is_login", true)
				.putString("userTel", "13800138000").commit();
		// Login is faked by the preference flags written above. From here on, every MediaPlayer
		// created is recorded with a 200 ms media length, so the booking's sound can be checked as
		// started.
		List<ShadowMediaPlayer> beeps = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
		book.performClick();
		confirm();
		waitFor(() -> "恭喜,预约成功!".equals(ShadowToast.getTextOfLatestToast()));
		// A successful booking leaves the button disabled.
		assertFalse(book.isEnabled());
		TextView myDrivers = map.findViewById(R.id.tv_mappick_showpop);
		waitFor(() -> myDrivers.getVisibility() == View.VISIBLE);
		// The first player created during the booking must be playing.
		assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(0).getState());
		myDrivers.performClick();
		// The test holds no reference to the popup, so it is found through the application's
		// shadow.
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		ListView popList = pop.getContentView().findViewById(R.id.listview_pop_mydriver);
		waitFor(() -> popList.getAdapter() != null);
		assertEquals(1, popList.getCount());
		assertEquals("王建国", name(popList.getAdapter(), 0));

		// The booking started the refresh polls; closing the map tab stops them.
		Timer polls = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "receiver"), "timer");
		// The booking left a Timer in the map tab's receiver.
		assertNotNull(polls);
		// onDestroy is protected, so it is invoked by reflection.
		ReflectionHelpers.callInstanceMethod(map, "onDestroy");
		// A cancelled Timer rejects new tasks with IllegalStateException, which shows that
		// onDestroy cancelled it.
		assertThrows(IllegalStateException.class, () -> polls.schedule(new TimerTask() {
			public void run() {
			}
		}, 60000));
	}

	/**
	 * Builds a detail screen for the fixed driver 1003 with the given status and isCall flag, as
	 * if opened from the list (false) or from my drivers (true).
	 */
	private DriverDetailActivity detailOf(String status, boolean isCall) {
		DriverLocationInfo d = new DriverLocationInfo();
		d.setDriverBh("1003");
		d.setDriverName("张伟");
		d.setDriverTel("13910001003");
		d.setDriverStatus(status);
		d.setDriverLevel("7");
		d.setDriverPhotoUrl("/daijia/photo/1003.png");
		Intent it = new Intent(app, DriverDetailActivity.class).putExtra("dInfo", d).putExtra("isCall", isCall);
		return Robolectric.buildActivity(DriverDetailActivity.class, it).setup().get();
	}

	/** A driver at work shows 服务中: not bookable from the list; from "my drivers" the button dials him. */
	@Test
	public void busyDriverButton() {
		// From the list, 代驾中 is shown as 服务中 and cannot be booked.
		DriverDetailActivity listed = detailOf("代驾中", false);
		assertEquals("服务中", ((TextView) listed.findViewById(R.id.tv_driver_detail_status)).getText().toString());
		assertFalse(listed.findViewById(R.id.btn_driver_detail_resver).isEnabled());

		// 已确认 is also shown as 服务中; with isCall set, the same button calls the driver instead.
		DriverDetailActivity mine = detailOf("已确认", true);
		assertEquals("服务中", ((TextView) mine.findViewById(R.id.tv_driver_detail_status)).getText().toString());
		mine.findViewById(R.id.btn_driver_detail_resver).performClick();
		Intent call = shadowOf(mine).getNextStartedActivity();
		// ACTION_CALL dials at once, using the driver's number from the intent.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13910001003", call.getDataString());
	}
}
