/*
 * Launches FirstPageActivity with an ACTION_MAIN intent and walks through at most five screens.
 * Each screen runs until it starts another activity, its window is drawn to a PNG, and the started
 * intent is built into the next activity. A StubServer is started on 18080 when the port is free;
 * otherwise the server already listening there is used, and only a server this test started is
 * stopped. The native graphics mode makes drawing produce real pixels for the screenshots.
 */
package android.jiuliudaijia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.jiuliudaijia.activity.FirstPageActivity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, from its launcher activity, with Robolectric as its host:
 * mvn -q test -Dtest=StartApp
 * Follows each activity the app starts, prints its name and saves its screen under target/screens/.
 * The company server's stand-in is started in-process unless one already runs on its port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Stays null when start throws, and the finally block then leaves the other server
		// running.
		StubServer server = null;
		try {
			server = StubServer.start(18080);
		} catch (java.io.IOException e) {
			System.out.println("using the server already running on 18080");
		}
		try {
			Activity activity = Robolectric.buildActivity(FirstPageActivity.class,
					new Intent(Intent.ACTION_MAIN)).setup().get();
			// The walk ends after step 5, or earlier when a screen starts nothing within its wait.
			for (int step = 1; activity != null && step <= 5; step++) {
				System.out.println("reached " + activity.getClass().getSimpleName());
				// The next intent is taken before saving, so the screenshot shows the screen after
				// its startup work has run.
				Intent next = runUntilNextActivity(activity);
				save(activity, step);
				// The class named in the intent's component is loaded by name and built with that
				// same intent, so its extras reach it; asSubclass throws if the class is not an
				// Activity.
				activity = next == null ? null : (Activity) Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
						next).setup().get();
			}
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private static Intent runUntilNextActivity(Activity activity) throws InterruptedException {
		// At most 60 rounds, each idling 100 ms of main-looper time and sleeping 50 ms of real
		// time (about 3 s of sleep in all) so background threads can post answers; null means
		// nothing was started.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void save(Activity activity, int step) throws Exception {
		// Runs pending main-thread work so that layout and drawing reflect the current state.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width or
		// height when the decor view was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
				Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Names start with the step number so the files sort in visit order, for example
		// 1-FirstPageActivity.png.
		File file = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
