package android.jiuliudaijia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a location fix, a logged-in member, waiting for the server's answers. */
final class TestSupport {
	private TestSupport() {
	}

	/** A last known GPS fix at the centre the seeded drivers and places lie around. */
	static void locateNearDrivers() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(39.9087);
		loc.setLongitude(116.3975);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** Stores what LoginActivity stores after a login; null logs out. */
	static void login(String tel) {
		RuntimeEnvironment.getApplication().getSharedPreferences(Tools.SHARED_NAME, 0).edit()
				.putBoolean("is_login", tel != null).putString("userTel", tel).commit();
	}

	/** Runs the main looper until done holds (the server answers on real threads), for 10 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The activity from started next, which must be a cls, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}
}
