/*
 * Stands in for LocalActivityManager under Robolectric so a TabActivity's tabs get real
 * activities. startActivity builds one activity per tab id on first use, attaches its window to
 * the parent's window, drives it through start, postCreate and resume, and reuses it on later
 * switches. The map of ids and currentId back the getters, so getActivity returns null for an id
 * never started.
 */
package android.jiuliudaijia.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Starts each tab's activity through Robolectric, keeping one per tab id, as a TabActivity's host does. */
@Implements(LocalActivityManager.class)
public class ShadowTabLocalActivityManager {
	@RealObject
	private LocalActivityManager realManager;
	private final Map<String, Activity> activities = new HashMap<>();
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// A later switch to the same id returns the existing window without running any lifecycle
		// step again.
		Activity activity = activities.get(id);
		if (activity == null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					loadClass(intent.getComponent().getClassName()), intent).create();
			activity = controller.get();
			// A tab's window sits in its TabActivity's window, as getWindow().getContainer() shows.
			Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			activity.getWindow().setContainer(parent.getWindow());
			// The container is set after create and before start, so it is in place while the
			// remaining lifecycle steps run.
			controller.start().postCreate(null).resume();
			activities.put(id, activity);
		}
		currentId = id;
		return activity.getWindow();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> loadClass(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			// An unknown class name becomes an unchecked exception, which fails the tab switch.
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : activities.get(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}
}
