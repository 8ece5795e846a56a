package com.app.grismobileagent.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: lets the framework's own TabHost code run (Robolectric's TabHost shadow keeps the
 * tabs to itself and never puts their indicators into the TabWidget, which TfrmTargetView reads).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
