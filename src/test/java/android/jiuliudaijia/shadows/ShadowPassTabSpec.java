package android.jiuliudaijia.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real framework TabHost.TabSpec run. */
@Implements(TabHost.TabSpec.class)
public class ShadowPassTabSpec {
}
