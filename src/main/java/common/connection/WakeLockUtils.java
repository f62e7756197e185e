/*
 * Builds a wake lock id: the process id shifted left 32 bits and OR-ed with the lock's identity
 * hash, in decimal, followed by the optional suffix.
 */
package common.connection;

import android.os.PowerManager;
import android.text.TextUtils;

public final class WakeLockUtils {
    public static String createWakeLockId(PowerManager.WakeLock wakeLock, String id) {
        if (TextUtils.isEmpty(id)) {
            id = "";
        }
        return String.valueOf(((long) android.os.Process.myPid() << 32) | System.identityHashCode(wakeLock)) + id;
    }
}
