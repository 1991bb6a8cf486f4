/*
 * Robolectric tests of the app's entry path. They cover the splash FirstPageActivity redirecting
 * to the guide or home, the guide's paged ScrollLayout and its agreement check, the home menu
 * buttons, the server-address settings, and phone-number validation. Tests that need the backend
 * start a StubServer on a port and stop it in a finally block, so code later in the same test sees
 * the server gone. Settings live in the shared preferences named by Tools.SHARED_NAME, which
 * several tests read or seed to pick a path.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.jiuliudaijia.activity.*;
import android.jiuliudaijia.service.HttpData;
import android.jiuliudaijia.view.ScrollLayout;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch, guide and agreement, home menu, server settings. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Tools.SHARED_NAME, 0);
	}

	/** Lets the splash's server check and its delayed redirect run; returns the started intent. */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		// Polls up to 100 times, idling the main looper for 100 ms and sleeping 50 ms each round.
		// That gives the background check about 5 seconds of real time and the looper 10 seconds
		// of simulated time; null means nothing was started.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Drags across the guide, then lets the snap animation run as the next frames would. */
	private static void swipe(ScrollLayout v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The four moves split the drag evenly, 0.175 of the width each from 0.8w to 0.1w, so the
		// first move already passes the touch slop and ScrollLayout intercepts the rest.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// computeScroll is called once by hand after idling; with the snap's time already passed
		// on the idled clock, this one step lands on the target screen.
		v.computeScroll();
	}

	private static int dotRes(View dots, int i) {
		// Returns the resource id a dot's image came from, which tells the current-page dot from
		// the others.
		return shadowOf(((ImageView) ((android.view.ViewGroup) dots).getChildAt(i)).getDrawable())
				.getCreatedFromResId();
	}

	@Test
	public void firstStartGoesToGuideLaterStartsToHome() throws Exception {
		StubServer server = StubServer.start(18080);
		try {
			Activity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
			// The first start goes to the guide and the splash finishes; the invite switch is on
			// because the running server answered the check.
			assertEquals(NaviActivity.class.getName(), nextStarted(first).getComponent().getClassName());
			assertTrue(first.isFinishing());
			assertTrue(prefs().getBoolean("isopen_invited", false));
		} finally {
			server.stop();
		}
		// Server gone: the invite switch falls back to off, and a later start goes home.
		prefs().edit().putBoolean("is_frist_used", false).commit();
		// With is_frist_used set to false the guide counts as seen, so this start goes home.
		Activity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		// Reading with a default of true shows the value was actually written as false.
		assertFalse(prefs().getBoolean("isopen_invited", true));
	}

	/** Back on the splash before its check has answered: no screen opens after the user has left. */
	@Test
	public void backOnSplashOpensNothingLater() throws Exception {
		CountDownLatch answer = new CountDownLatch(1); // holds the check back until Back is pressed
		// AsyncTask's serial executor runs one task at a time, so this blocking task holds back
		// the splash's check, which is queued after it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		Activity first;
		try {
			first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
			first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(first.isFinishing());
		} finally {
			// Released in finally, so a failing assertion cannot leave the executor blocked for
			// later tests.
			answer.countDown();
		}
		TestSupport.awaitAsyncTasks();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(prefs().getBoolean("isopen_invited", true)); // the check has answered
		// The answer arrived after Back had finished the splash, and no redirect was started.
		assertNull(shadowOf(first).getNextStartedActivity());
	}

	@Test
	public void guideSwipesAndAgreementNeedsTheBox() {
		NaviActivity navi = Robolectric.buildActivity(NaviActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		TextView protocol = (TextView) navi.findViewById(R.id.tv_protocol);
		assertTrue(protocol.getText().toString().startsWith("一、在您使用代驾服务之前"));
		ScrollLayout pages = (ScrollLayout) navi.findViewById(R.id.scrolllayout_navi);
		View dots = navi.findViewById(R.id.linear_navi);
		int w = pages.getWidth();
		// There is one dot fewer than there are pages.
		assertEquals(pages.getChildCount() - 1, ((android.view.ViewGroup) dots).getChildCount());

		// A leftward drag from 0.8w to 0.1w moves to screen 1, whose scroll offset is exactly one
		// width.
		swipe(pages, w * 0.8f, w * 0.1f);
		assertEquals(1, pages.getCurScreen());
		assertEquals(w, pages.getScrollX());
		// The current page's dot uses _4 and the others use _3.
		assertEquals(R.drawable.mine_exhibitors_information_4, dotRes(dots, 1));
		assertEquals(R.drawable.mine_exhibitors_information_3, dotRes(dots, 0));
		swipe(pages, w * 0.1f, w * 0.8f);
		assertEquals(0, pages.getCurScreen());
		// Four more leftward swipes from screen 0 land on the last page, checked by both index and
		// offset.
		for (int i = 0; i < 4; i++) {
			swipe(pages, w * 0.8f, w * 0.1f);
		}
		assertEquals(pages.getChildCount() - 1, pages.getCurScreen());
		assertEquals(w * (pages.getChildCount() - 1), pages.getScrollX());
		// On the last page, the dots are hidden.
		assertEquals(View.GONE, dots.getVisibility());

		navi.findViewById(R.id.btn_navi_verify).performClick();
		// Without the box checked, verify only shows a toast and starts nothing.
		assertEquals("请先同意代驾协议", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(navi).getNextStartedActivity());
		((CheckBox) navi.findViewById(R.id.cbox_navi_agree)).setChecked(true);
		navi.findViewById(R.id.btn_navi_verify).performClick();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(navi).getNextStartedActivity().getComponent().getClassName());
		// Agreeing marks first use as done, the flag the splash reads to skip the guide.
		assertFalse(prefs().getBoolean("is_frist_used", true));
		assertTrue(navi.isFinishing());
	}

	@Test
	public void homeMenu() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnjiuhoudaijia).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// All five service buttons dial the same hotline.
		for (int id : new int[] { R.id.btndazhechexian, R.id.btnlvxingdaijia, R.id.btnzuche,
				R.id.btnqichejiuyuan, R.id.btnjichangdaijia }) {
			home.findViewById(id).performClick();
			Intent call = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:4008001234", call.getDataString());
		}
		home.findViewById(R.id.btn_homedownload).performClick();
		Intent download = shadowOf(home).getNextStartedActivity();
		// Built from the captured intent; its WebView must load the download address the home
		// screen passed.
		Activity page = Robolectric.buildActivity(DownLoadHtmlActivity.class, download).setup().get();
		assertEquals("http://download.example",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webview_activity_html)).getLastLoadedUrl());

		// Back is consumed and only asks for confirmation; the activity keeps running until OK is
		// pressed.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(home.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
		// Confirming the exit also finishes the other open activity, the download page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void configSavesAddressThatHttpDataUsesAndRestores() throws Exception {
		// The defaults before any change: local port 18080 and agent 1.
		assertEquals("http://127.0.0.1:18080/daijia/", new Tools(RuntimeEnvironment.getApplication()).getHttpURL());
		assertEquals("1", new Tools(RuntimeEnvironment.getApplication()).getAgentId());
		// A second server on 18081 lets the test tell a saved port from the default one.
		StubServer server = StubServer.start(18081);
		try {
			// Main tabs, 更多, then its 设置(仅内部使用) row, as a user reaches it.
			Intent open = TestSupport.tap(TestSupport.more(), "设置(仅内部使用)");
			assertEquals(ConfigActivity.class.getName(), open.getComponent().getClassName());
			ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, open).setup().get();

			EditText port = (EditText) config.findViewById(R.id.et_activity_config_port);
			EditText agent = (EditText) config.findViewById(R.id.et_activity_config_agentid);
			assertEquals("18080", port.getText().toString());
			assertEquals("127.0.0.1", ((EditText) config.findViewById(R.id.et_activity_config_ip)).getText().toString());
			port.setText("18081");
			agent.setText("3"); // invites on, no reward: agent 1 would give 10
			config.findViewById(R.id.btn_activity_config_save).performClick();
			// The invitation query reaches the saved port with the saved agent, which shows that
			// HttpData reads the new settings.
			assertEquals("0", new HttpData(config).getInvitationCode(config.getAgentId(), "13800138000").getAmount());

			// Restore puts the defaults back, both in the fields and in what Tools reports.
			config.findViewById(R.id.btn_activity_config_resume).performClick();
			assertEquals("18080", port.getText().toString());
			assertEquals("1", agent.getText().toString());
			assertEquals("daijia", ((EditText) config.findViewById(R.id.et_activity_config_webname)).getText().toString());
			assertEquals("http://127.0.0.1:18080/daijia/", new Tools(config).getHttpURL());
		} finally {
			server.stop();
		}
	}

	@Test
	public void isPhoneTakesElevenDigitMobileNumbersOnly() {
		// The activity is only created, not set up, since isPhone needs no lifecycle.
		BaseActivity a = Robolectric.buildActivity(BaseActivity.class).get();
		assertTrue(a.isPhone("13800138000"));
		// Eleven digits starting with 1 are not enough: a 128 prefix is rejected, 10 or 12 digits
		// fail on length, and null returns false rather than throwing.
		assertFalse(a.isPhone("12800138000"));
		assertFalse(a.isPhone("1380013800"));
		assertFalse(a.isPhone("138001380001"));
		assertFalse(a.isPhone(null));
	}
}
