/*
 * Starts a video call from alice to bob and follows it to the call screen's player and its movable
 * preview. Alice signs in inside the test, a local broadcast asks the service to call bob, and the
 * intent the app starts is used to build the call screen. The test waits until the player has
 * shown more than one frame, checks the last frame's bytes, then lays out the video container and
 * drags the preview to the left.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waiting.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import sipswitch.SipSwitch;
import testsupport.SignIn;

/** A video call: the switch stand-in's H.263 frames reach the call screen's player. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SipSwitch sipSwitch;
    private ServiceController<DialerService> service;
    private ActivityController<VideoCallFrameActivity> screen;

    @After
    public void stop() {
        // screen is set only once the call screen is built, so a test that fails earlier leaves it
        // null.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        sipSwitch.close();
    }

    @Test
    public void theFarEndsVideoReachesThePlayerAndThePreviewMoves() throws Exception {
        sipSwitch = new SipSwitch(0);
        sipSwitch.addAccount("alice", "secret", "5.00", "USD");
        sipSwitch.addAccount("bob", "bob-secret", "1.00", "USD");
        service = SignIn.alice(app, sipSwitch);

        // The service is told over a local broadcast on GUI_INTENT, with the callee under the
        // startvideocall extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DialerService.GUI_INTENT).putExtra("startvideocall", "bob"));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallFrameActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is built from the very intent the app started, so it gets the same extras.
        screen = Robolectric.buildActivity(VideoCallFrameActivity.class, opened).setup();
        VideoCallFrameActivity call = screen.get();
        // Waiting for more than one frame means lastFrame is not simply the first.
        waitFor(() -> call.player.framesPlayed > 1);
        byte[] frame = call.player.lastFrame.data;
        // The fourth expected byte is copied from the frame itself, so this pins only the length
        // of four and the first three bytes.
        assertArrayEquals(new byte[] {0, 0, (byte) 0x80, frame[3]}, frame);

        View preview = call.findViewById(R.id.local_preview);
        View container = call.findViewById(R.id.video_container);
        // Gives the container a fixed 720 × 1280 size and position, so the preview has laid-out
        // coordinates to move from.
        container.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 720, 1280);
        float startX = preview.getX();
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The move goes from x 50 to x -150, 200 px to the left; only the direction of the change
        // is checked.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, -150, 50, 0));
        assertTrue(preview.getX() < startX);
    }
}
