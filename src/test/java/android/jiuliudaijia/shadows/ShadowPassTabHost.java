package android.jiuliudaijia.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real framework TabHost run. */
@Implements(TabHost.class)
public class ShadowPassTabHost extends ShadowViewGroup {
}
