/*
 * Reports which Android runtime permissions from fixed groups are still ungranted, and checks a
 * permission request's result codes. Each getter tests its permissions in a fixed order against
 * the given activity, adds a name when the check returns anything other than granted, logs the
 * count and returns the names as an array in check order. A fully granted group yields an empty
 * array, never null. The methods keep no state, so they can be called in any order.
 */
package permissions;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;

import java.util.ArrayList;

public abstract class PermissionUtil {

    /**
     * Checks the camera only, so the result has zero or one entry.
     */
    public static String[] getUngrantedCameraPermissions(FragmentActivity fragmentActivity) {
        ArrayList list = new ArrayList();
        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1); any
        // nonzero value is treated as ungranted.
        if (ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.CAMERA") != 0) {
            list.add("android.permission.CAMERA");
        }
        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + list.size());
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Checks nothing and always returns an empty array after logging a size of 0.
     */
    public static String[] getNoUngrantedPermissions() {
        ArrayList list = new ArrayList();
        StringBuilder sb = new StringBuilder("Ungranted Startup permissions size: ");
        sb.append(list.size());
        Log.i("PermissionUtil", sb.toString());
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Coarse is tested before fine, so with neither granted the array is [ACCESS_COARSE_LOCATION,
     * ACCESS_FINE_LOCATION], and with only coarse granted it is [ACCESS_FINE_LOCATION].
     */
    public static String[] getUngrantedLocationPermissions(FragmentActivity fragmentActivity) {
        ArrayList list = new ArrayList();
        if (ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            list.add("android.permission.ACCESS_COARSE_LOCATION");
        }
        if (ContextCompat.checkSelfPermission(fragmentActivity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            list.add("android.permission.ACCESS_FINE_LOCATION");
        }
        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + list.size());
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Audio comes before camera, so with only the camera granted the result is just RECORD_AUDIO.
     */
    public static String[] getUngrantedVideoPermissions(VideoPermissionRequestActivity videoPermissionRequestActivity) {
        ArrayList list = new ArrayList();
        if (ContextCompat.checkSelfPermission(videoPermissionRequestActivity, "android.permission.RECORD_AUDIO") != 0) {
            list.add("android.permission.RECORD_AUDIO");
        }
        if (ContextCompat.checkSelfPermission(videoPermissionRequestActivity, "android.permission.CAMERA") != 0) {
            list.add("android.permission.CAMERA");
        }
        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + list.size());
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Tests 13 permissions, so the result holds 0 to 13 names in the order of the checks below.
     */
    public static String[] getUngrantedStartupPermissions(StartupPermissionsActivity startupPermissionsActivity) {
        ArrayList list = new ArrayList();
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.GET_ACCOUNTS") != 0) {
            list.add("android.permission.GET_ACCOUNTS");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.RECEIVE_BOOT_COMPLETED") != 0) {
            list.add("android.permission.RECEIVE_BOOT_COMPLETED");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.RECEIVE_SMS") != 0) {
            list.add("android.permission.RECEIVE_SMS");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.READ_SMS") != 0) {
            list.add("android.permission.READ_SMS");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.SEND_SMS") != 0) {
            list.add("android.permission.SEND_SMS");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.ACCESS_WIFI_STATE") != 0) {
            list.add("android.permission.ACCESS_WIFI_STATE");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.ACCESS_NETWORK_STATE") != 0) {
            list.add("android.permission.ACCESS_NETWORK_STATE");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.READ_PHONE_STATE") != 0) {
            list.add("android.permission.READ_PHONE_STATE");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.CALL_PHONE") != 0) {
            list.add("android.permission.CALL_PHONE");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.PROCESS_OUTGOING_CALLS") != 0) {
            list.add("android.permission.PROCESS_OUTGOING_CALLS");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.READ_CONTACTS") != 0) {
            list.add("android.permission.READ_CONTACTS");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.WRITE_CONTACTS") != 0) {
            list.add("android.permission.WRITE_CONTACTS");
        }
        if (ContextCompat.checkSelfPermission(startupPermissionsActivity, "android.permission.RECORD_AUDIO") != 0) {
            list.add("android.permission.RECORD_AUDIO");
        }
        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + list.size());
        // Presizing the target array to the list size lets toArray fill and return it directly.
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     */
    public static boolean allGranted(int[] grantResults) {
        // An empty result array counts as not granted, so a request that returned no codes never
        // passes.
        if (grantResults.length < 1) {
            return false;
        }
        // Stops at the first non-granted code; {0, -1} returns false on its second entry, where -1
        // is PERMISSION_DENIED.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
