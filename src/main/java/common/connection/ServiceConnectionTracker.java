/*
 * Guards Context.bindService so that a service whose package is marked stopped is not bound. bind
 * and bindUnlessStopped are static and need no instance. getInstance returns a lazily created
 * singleton, using double-checked locking on a volatile field.
 */
package common.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import com.google.android.gms.common.wrappers.Wrappers;

public final class ServiceConnectionTracker {
    private static volatile ServiceConnectionTracker instance = null;
    private static final Object lock = new Object();
    private final List<String> whitelist = Collections.emptyList();
    private final List<String> blacklist = whitelist;
    private final List<String> stoppedPackages = blacklist;
    private final List<String> excludedPackages = stoppedPackages;

    private ServiceConnectionTracker() {
    }

    public static ServiceConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceConnectionTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the FLAG_STOPPED bit of the target's ApplicationInfo. An intent with no explicit
     * component, or a package that is not installed, counts as not stopped, so binding goes ahead.
     */
    private static boolean isStoppedPackage(Context context, Intent intent) {
        ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            return false;
        }
        String packageName = componentName.getPackageName();
        "com.google.android.gms".equals(packageName);
        try {
            return (Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags
                    & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean bindUnlessStopped(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        // Refusing returns false, the same value bindService gives when it cannot bind, so callers
        // handle both cases alike.
        if (isStoppedPackage(context, intent)) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        return context.bindService(intent, serviceConnection, flags);
    }

    public static boolean bind(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        // getClass() throws NullPointerException on a null context before any package lookup.
        context.getClass();
        return bindUnlessStopped(context, intent, serviceConnection, flags);
    }
}
