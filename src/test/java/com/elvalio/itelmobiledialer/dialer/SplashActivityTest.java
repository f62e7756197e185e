/*
 * Checks that SplashActivity goes home only after its initializer has run. The test holds
 * SIPProvider's class lock while it sets the activity up and sends the splash_intent broadcast,
 * and checks that nothing has started yet. Once the lock is released it waits for HomeActivity to
 * be started and checks that the splash is finishing.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void goesHomeOnceTheInitializerHasSentTheOperatorName() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        ShadowActivity splash = shadowOf(controller.get());
        // Holding the settings' lock keeps the initializer from loading them and sending operator_name.
        synchronized (SIPProvider.class) {
            controller.setup();
            // Sent while the lock is still held, so this broadcast alone must not move the splash
            // on.
            LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("splash_intent"));
            shadowOf(Looper.getMainLooper()).idle();
            // peekNextStartedActivity leaves the intent queued, so the later wait can still see
            // it.
            assertNull(splash.peekNextStartedActivity());
        }

        // Polls, because the initializer goes on only after the lock is released and finishes on
        // its own schedule.
        waitFor(() -> splash.peekNextStartedActivity() != null);
        Intent next = splash.getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, controller.get().isFinishing());
        // Destroys the splash so it stays no longer than this test.
        controller.destroy();
    }
}
