package android.jiuliudaijia.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Lets the real TabActivity run, so its tabs start their activities (see ShadowTabLocalActivityManager). */
@Implements(TabActivity.class)
public class ShadowPassTabActivity extends ShadowActivity {
}
