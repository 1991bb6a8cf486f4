/*
 * Robolectric tests for MainActivity's four tabs, the notification it posts, the back key, and the
 * update check run at start and from the more tab. Each test starts a StubServer on the port the
 * app's URLs use and stops it afterwards, and locateNearDrivers from TestSupport runs before any
 * activity is built. start() builds the tabs and drains background work, so dialogs and toasts
 * from the start-up check are already shown when a test inspects them.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.jiuliudaijia.activity.DownLoadHtmlActivity;
import android.jiuliudaijia.activity.HomeActivity;
import android.jiuliudaijia.activity.MainActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import server.StubServer;

import static android.jiuliudaijia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main tabs and the update check at start, as HomeActivity's 酒后代驾 opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set to null by the server-down test once it has stopped the server itself, which is why
	 * tearDown checks it.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(18080);
		// Run in every test before MainActivity is built, so the tabs start from the same prepared
		// state.
		locateNearDrivers();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the tabs and waits until the AsyncTasks queued so far (the update check among them) are done. */
	private MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		drain();
		return main;
	}

	/**
	 * Waits for the AsyncTasks first and only then idles the main looper, so the work those tasks
	 * post back to the main thread runs before any assertion.
	 */
	private static void drain() throws Exception {
		awaitAsyncTasks();
		ShadowLooper.idleMainLooper();
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void tabsNotificationBackAndExit() throws Exception {
		MainActivity main = start();
		TabHost tabs = main.getTabHost();
		// The tabs open on tab_2, and its bar label tv_single is the one drawn in the theme
		// colour.
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("tab_2", tabs.getCurrentTabTag());
		assertEquals(app.getResources().getColor(R.color.theme),
				((TextView) main.findViewById(R.id.tv_single)).getCurrentTextColor());

		// The notification is keyed by the id R.string.app_name, and tapping it reopens
		// MainActivity.
		Notification n = shadowOf(nm()).getNotification(R.string.app_name);
		assertNotNull(n);
		assertEquals(new ComponentName(app, MainActivity.class),
				shadowOf(n.contentIntent).getSavedIntent().getComponent());

		// Each pair is a bottom-bar view and the tab number its click must select; rlay_single
		// comes last, so the tabs end back on tab_2.
		int[][] bar = { { R.id.rlay_map, 1 }, { R.id.rlay_manager, 3 }, { R.id.rlay_more, 4 },
				{ R.id.rlay_single, 2 } };
		for (int[] b : bar) {
			main.findViewById(b[0]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("tab_" + b[1], tabs.getCurrentTabTag());
		}

		// Empties the queue of started activities, so the reads below see only what the back key
		// starts.
		while (shadowOf((Activity) main).getNextStartedActivity() != null) {
		}
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A full press, down then up, starts HomeActivity instead of finishing the tabs; the null
		// check that follows shows the pair starts it just once.
		Intent home = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertNull(shadowOf((Activity) main).getNextStartedActivity()); // once per press
		assertFalse(main.isFinishing());

		// Back on the home menu, confirmed: doExit clears the notification and closes the tabs.
		Activity menu = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		// On the home menu a key-down alone is enough to raise the exit confirmation.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming exit on a different activity still cancels the notification and finishes the
		// tabs activity built earlier.
		assertNull(shadowOf(nm()).getNotification(R.string.app_name));
		assertTrue(main.isFinishing());
	}

	@Test
	public void startOffersTheServersNewerVersion() throws Exception {
		MainActivity main = start();
		// With the server offering a newer version, start() leaves the offer dialog showing,
		// titled with that version.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertTrue(shadowOf(offer).getTitle().toString().contains("1.1"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent page = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(DownLoadHtmlActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/daijia/download.html", page.getStringExtra("url"));
	}

	/** The update entry of the more tab, as the user taps it; returns once the check has answered. */
	private void checkFromMore(MainActivity main) throws Exception {
		// Selects the more tab and reaches its MoreActivity through the LocalActivityManager under
		// tag tab_4.
		main.findViewById(R.id.rlay_more).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) main.getLocalActivityManager().getActivity("tab_4")
				.findViewById(R.id.listview_activity_more);
		// A fresh row is built for position 2, the update entry, because performItemClick needs a
		// view for that position.
		View item = list.getAdapter().getView(2, null, list);
		list.performItemClick(item, 2, 2);
		// The progress dialog is shown as soon as the item is clicked, before the check's
		// background work ends, and it is hidden once drain returns.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		drain();
		assertFalse(progress.isShowing());
	}

	@Test
	public void currentVersion_silentAtStart_saidFromMore() throws Exception {
		// The seed offers 1.1; this server answers the app's own version.
		ReflectionHelpers.<Map<String, String>>getField(server, "version").put("version", "1.0");
		// When versions match, the check at start shows nothing, but the same check from the more
		// tab reports it in a dialog.
		MainActivity main = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		checkFromMore(main);
		assertEquals("已是最新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void serverDown_silentAtStart_failureSaidFromMore() throws Exception {
		// Stopping the server makes the check fail; the field is cleared so tearDown does not stop
		// it twice.
		server.stop();
		server = null;
		MainActivity main = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A failure at start stays silent, while the same failure from the more tab shows a toast.
		assertFalse(ShadowToast.showedToast("检查更新失败"));

		checkFromMore(main);
		assertTrue(ShadowToast.showedToast("检查更新失败"));
	}
}
