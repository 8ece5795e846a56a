package com.app.grismobileagent.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host setting: the framework's own TabHost.TabSpec code runs (see RealTabHost). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
