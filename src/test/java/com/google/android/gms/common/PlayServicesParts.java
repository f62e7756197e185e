/*
 * Sits in Play services' own package so test code can build package-internal types. It offers a
 * zzk certificate query with both boolean arguments false, and an availability check that always
 * answers one status.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.os.IBinder;

/** Play services parts whose constructors are internal to their package. */
public final class PlayServicesParts {
    private PlayServicesParts() {
    }

    public static zzk certificateQuery(String packageName, IBinder certificate) {
        return new zzk(packageName, certificate, false, false);
    }

    /** Play services' availability, answering a fixed status and counting the checks. */
    public static final class Availability extends GoogleApiAvailabilityLight {
        public final int status;
        /**
         * Counts every isGooglePlayServicesAvailable call, whatever context or version is passed,
         * so tests can see whether a cache asked again.
         */
        public int checks;

        public Availability(int status) {
            this.status = status;
        }

        @Override
        public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            checks++;
            return status;
        }
    }
}
