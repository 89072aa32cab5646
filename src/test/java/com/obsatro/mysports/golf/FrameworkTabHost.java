package com.obsatro.mysports.golf;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run. Robolectric's default TabHost shadow keeps the tab
 * indicators outside the TabWidget, so tabs can't be tapped and getTabWidget() has no tabs, as
 * they would on a device. List both classes in @Config(shadows = ...).
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /** The tab specs of the framework, for the same reason. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
