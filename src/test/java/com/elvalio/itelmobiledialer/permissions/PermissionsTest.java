/*
 * Checks the permission screens against Robolectric's granted-permission state.
 * VideoPermissionRequestActivity asks only for the video-call permissions not yet granted. It
 * finishes with a toast on a denial and asks again next time. Once everything is granted it starts
 * the call by a local broadcast on DialerService.GUI_INTENT carrying the number.
 * StartupPermissionsActivity asks for all the startup permissions still missing and finishes at
 * once when none are. Results are fed back by calling onRequestPermissionsResult directly, so the
 * shadow application's grants must be set by hand to match.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.ivitta_apps_limited.hya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The number extra is the callee; setup() runs the screen up to resumed, which is when it
     * makes its permission request.
     */
    private VideoPermissionRequestActivity videoCallTo(String number) {
        return Robolectric.buildActivity(VideoPermissionRequestActivity.class,
                new Intent(app, VideoPermissionRequestActivity.class).putExtra("number", number)).setup().get();
    }

    /** A video call asks only for what is not granted; a denial is asked again, and a grant starts the call. */
    @Test
    public void aDeniedPermissionIsAskedAgainAndAGrantedOneIsNot() {
        List<String> calls = new ArrayList<>();
        // The started calls arrive as local broadcasts; each one's startvideocall extra is
        // recorded in order.
        BroadcastReceiver service = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calls.add(intent.getStringExtra("startvideocall"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(service, new IntentFilter(DialerService.GUI_INTENT));
        // With CAMERA already granted, only the microphone permission remains to be asked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        VideoPermissionRequestActivity first = videoCallTo("bob");
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);
        // Request code 1 with a denial ends the screen and shows video_permissions_denied.
        first.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(first.isFinishing());
        assertEquals(app.getString(R.string.video_permissions_denied), ShadowToast.getTextOfLatestToast());

        VideoPermissionRequestActivity second = videoCallTo("bob");
        // A denial is not remembered: the next call asks for the same permission again.
        assertArrayEquals(asked, shadowOf(second).getLastRequestedPermission().requestedPermissions);
        // Granting in the shadow as well keeps later permission checks in line with the result
        // reported below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        second.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // LocalBroadcastManager delivers on the main looper, so the broadcast reaches the receiver
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bob"), calls);

        VideoPermissionRequestActivity third = videoCallTo("carol");
        // With every permission granted nothing is asked, and the call to carol starts at once.
        assertNull(shadowOf(third).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bob", "carol"), calls);
        // The LocalBroadcastManager instance is tied to the application, so the receiver is
        // removed at the end.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(service);
    }

    @Test
    public void theStartupScreenAsksForWhatIsMissingAndEndsWithAllGranted() {
        // Two of the startup permissions are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        StartupPermissionsActivity first = Robolectric.buildActivity(StartupPermissionsActivity.class).setup().get();
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        // Eleven permissions are asked for, and READ_CONTACTS, already granted, is not among them.
        assertEquals(11, asked.length);
        assertTrue(!List.of(asked).contains(Manifest.permission.READ_CONTACTS));

        shadowOf(app).grantPermissions(asked);
        StartupPermissionsActivity later = Robolectric.buildActivity(StartupPermissionsActivity.class).setup().get();
        // Once all are granted a new screen asks nothing and finishes by itself.
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertTrue(later.isFinishing());
    }
}
