/*
 * Checks RootActivity's tab choice and its way home. Display mode 2 must select the dialpad tab,
 * whose content intent names ITelMobileDialerGUI. A new intent carrying switch_to_home must start
 * HomeActivity and finish the root activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    @Test
    public void showsTheTabOfItsDisplayMode() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class,
                new Intent().putExtra("RootActivityDisplayMode", 2)).setup().get();
        assertEquals("dialpad", root.getTabHost().getCurrentTabTag());
        // Robolectric records a tab's intent content instead of starting it.
        Intent content = shadowOf(shadowOf(root.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        assertEquals(ITelMobileDialerGUI.class.getName(), content.getComponent().getClassName());
    }

    @Test
    public void goesHomeOnSwitchToHome() {
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class,
                new Intent().putExtra("RootActivityDisplayMode", 2)).setup();
        // newIntent delivers the intent to the running activity's onNewIntent, not to a fresh
        // onCreate.
        controller.newIntent(new Intent().putExtra("switch_to_home", "switch_to_home"));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // The root finishes itself, so HomeActivity replaces it rather than sitting on top of it.
        assertTrue(controller.get().isFinishing());
    }
}
