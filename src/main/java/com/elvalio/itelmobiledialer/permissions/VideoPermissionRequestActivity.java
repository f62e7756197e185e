/*
 * Makes sure the microphone and camera are granted before a video call, then hands the call to
 * DialerService and finishes. With nothing missing the call starts at once; otherwise the system
 * dialog decides. The callee's number arrives in the "number" extra and leaves as the value of the
 * startvideocall request on DialerService.GUI_INTENT.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.ivitta_apps_limited.hya.R;

import permissions.PermissionUtil;

/**
 * Asks for the microphone and the camera that are not granted yet, then has DialerService place
 * the video call to the "number" extra (startvideocall). A denial ends it with a word why; the
 * next video call asks again.
 */
public class VideoPermissionRequestActivity extends FragmentActivity {
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] ungranted = PermissionUtil.getUngrantedVideoPermissions(this);
        // Everything is already granted, so the call starts without a permission dialog.
        if (ungranted.length == 0) {
            startVideoCall();
        } else {
            ActivityCompat.requestPermissions(this, ungranted, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission asked for must be granted; a single refusal ends the attempt with the
        // toast and places no call.
        if (PermissionUtil.allGranted(grantResults)) {
            startVideoCall();
        } else {
            Toast.makeText(this, R.string.video_permissions_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startVideoCall() {
        // DialerService's receiver handles startvideocall by starting the call and opening the
        // video call screen, so this activity only sends the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_INTENT)
                .putExtra("startvideocall", getIntent().getStringExtra("number")));
        // Finishing right after the broadcast keeps this invisible activity off the back stack.
        finish();
    }
}
