/*
 * Static helpers shared by the app tests. They seed state the app reads (a last known GPS fix, and
 * login flags in the Tools.SHARED_NAME preferences), bridge background threads and the main looper
 * by polling, and navigate MainActivity's tabs. login and locateNearDrivers are called before
 * activities are built. waitFor and awaitAsyncTasks fail the test through assertTrue when they
 * time out.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.jiuliudaijia.activity.MainActivity;
import android.jiuliudaijia.activity.MoreActivity;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a location fix, a logged-in member, waiting for the server's answers, the more tab. */
final class TestSupport {
	private TestSupport() {
	}

	/** A last known GPS fix at the centre the seeded drivers and places lie around. */
	static void locateNearDrivers() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(39.9087);
		loc.setLongitude(116.3975);
		loc.setTime(System.currentTimeMillis());
		// The shadow LocationManager returns this fix from getLastKnownLocation for the GPS
		// provider.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** Stores what LoginActivity stores after a login; null logs out. */
	static void login(String tel) {
		// commit writes synchronously, so the next read sees the values; a null tel stores
		// is_login false and clears userTel.
		RuntimeEnvironment.getApplication().getSharedPreferences(Tools.SHARED_NAME, 0).edit()
				.putBoolean("is_login", tel != null).putString("userTel", tel).commit();
	}

	/** Runs the main looper until done holds (the server answers on real threads), for 10 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit, and each round first runs queued main-thread
		// work, such as results posted from background threads.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// The condition is checked once more after the loop, so a timeout fails with an assertion
		// instead of returning silently.
		assertTrue(done.getAsBoolean());
	}

	/** Waits until the AsyncTasks queued so far have done their background part, for 5 s at most. */
	static void awaitAsyncTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs one task at a time in submission order, so this countdown runs
		// only after every AsyncTask queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** The activity from started next, which must be a cls, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		// Fails if a different activity was started; if nothing was started, the null intent makes
		// getComponent throw.
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** The more tab as the bottom bar opens it, once the startup update check is done. */
	static MoreActivity more() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the AsyncTasks queued at startup finish before the tab switch.
		awaitAsyncTasks();
		main.findViewById(R.id.rlay_more).performClick();
		ShadowLooper.idleMainLooper();
		// Drains every intent started so far, so a later getNextStartedActivity sees only what the
		// test triggers.
		while (shadowOf((Activity) main).getNextStartedActivity() != null) {
		}
		return (MoreActivity) main.getLocalActivityManager().getActivity("tab_4");
	}

	/** Taps the more tab's row whose name starts with name; returns the activity it started, if any. */
	static Intent tap(MoreActivity more, String name) {
		ListView list = more.findViewById(R.id.listview_activity_more);
		// Each row is built with getView to read its name, and the first row whose name starts
		// with name is clicked; if no row matches, an AssertionError carrying that name is thrown.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.tv_listitem_more_name)).getText().toString().startsWith(name)) {
				list.performItemClick(row, i, i);
				ShadowLooper.idleMainLooper();
				return shadowOf(more).getNextStartedActivity();
			}
		}
		throw new AssertionError(name);
	}
}
