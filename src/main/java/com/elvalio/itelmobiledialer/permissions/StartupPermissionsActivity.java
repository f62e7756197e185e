/*
 * Runs at start-up to ask for any of PermissionUtil's startup permissions that are still
 * ungranted, then finishes. When nothing is missing it finishes at once without showing a dialog.
 * After the system dialog answers, it finishes whatever the choice, showing a long toast if any
 * permission was refused.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.ivitta_apps_limited.hya.R;

import permissions.PermissionUtil;

/**
 * Asks at the first run for the startup permissions that are not granted yet, and says so when
 * some are denied. Android remembers what is granted, so a later start asks only for the rest.
 */
public class StartupPermissionsActivity extends FragmentActivity {
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] ungranted = PermissionUtil.getUngrantedStartupPermissions(this);
        if (ungranted.length == 0) {
            finish();
        } else {
            // The request code is not checked in the result callback, since this activity makes
            // only one request.
            ActivityCompat.requestPermissions(this, ungranted, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any refused permission shows the toast, but the activity finishes either way, so the app
        // carries on without it.
        if (!PermissionUtil.allGranted(grantResults)) {
            Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
