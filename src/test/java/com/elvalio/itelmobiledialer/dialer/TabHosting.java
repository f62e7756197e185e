/*
 * Installs a tab-change listener on the root's TabHost. The first time a tag is shown, the
 * listener builds and sets up the activity that the current tab spec's content intent names, and
 * it makes that activity the root's current activity. Children are cached by tag, so a tab shown
 * again gets the same activity back. The listener is also called once for the tab that is already
 * current, since that tab was selected during the root's setup, before the listener existed.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out (it records a tab's intent): starts each tab's
 * child activity when its tab is shown, with the tab host as its parent, as LocalActivityManager
 * does on a device. Each child's controller goes into started, for the test to destroy at its end.
 */
final class TabHosting {

    private TabHosting() {
    }

    /**
     * started must be the test's teardown list; every child built here goes into it before its
     * setup runs.
     */
    static void host(RootActivity root, List<ActivityController<?>> started) {
        Map<String, Activity> children = new HashMap<>();
        TabHost tabs = root.getTabHost();
        TabHost.OnTabChangeListener listener = tag -> {
            // computeIfAbsent builds a tag's child only once; later switches back to that tab
            // reuse it.
            Activity child = children.computeIfAbsent(tag, t -> {
                // The listener fires after the switch, so the current tab spec is the tab being
                // shown.
                Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                    // The parent is set before setup, so the child already sees the root as its
                    // parent during onCreate.
                    shadowOf(controller.get()).setParent(root);
                    started.add(controller);
                    return controller.setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            shadowOf(root).setCurrentActivity(child);
        };
        tabs.setOnTabChangedListener(listener);
        // Starts the child of the tab selected during setup, which no change event will report.
        listener.onTabChanged(tabs.getCurrentTabTag());
    }
}
