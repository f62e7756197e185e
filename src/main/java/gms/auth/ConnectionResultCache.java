/*
 * Caches Google Play services availability status codes, keyed by each client's minimum APK
 * version, so repeated checks avoid a new query. resolveStatusCode first looks for a cached code,
 * then for a success already recorded for a higher version. Only if neither exists does it ask
 * GoogleApiAvailabilityLight, and it stores the answer. clearCache drops all entries, so the next
 * checks query again.
 */
package gms.auth;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.internal.Preconditions;

public final class ConnectionResultCache {
    private final SparseIntArray resultCache = new SparseIntArray();
    private GoogleApiAvailabilityLight availability;

    /**
     * When client.requiresGooglePlayServices() is false, this returns 0 and caches nothing.
     */
    public final int resolveStatusCode(Context context, Api.Client client) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(client);
        int statusCode = 0;
        if (client.requiresGooglePlayServices()) {
            int apiVersion = client.getMinApkVersion();
            // -1 marks a version with no cached entry.
            statusCode = this.resultCache.get(apiVersion, -1);
            if (statusCode != -1) {
                return statusCode;
            }
            // A success (0) stored for any higher version means this lower one is met too; for
            // example, with 12000000 cached as 0, a request for 11000000 gives 0 without a query.
            int i = 0;
            while (true) {
                if (i >= this.resultCache.size()) {
                    break;
                }
                int storedApiVersion = this.resultCache.keyAt(i);
                if (storedApiVersion > apiVersion && this.resultCache.get(storedApiVersion) == 0) {
                    statusCode = 0;
                    break;
                }
                i++;
            }
            // Still -1 only when no higher version recorded a success.
            if (statusCode == -1) {
                statusCode = this.availability.isGooglePlayServicesAvailable(context, apiVersion);
            }
            // Both queried and inferred codes are stored, including failures, so a failure keeps
            // being returned until clearCache is called.
            this.resultCache.put(apiVersion, statusCode);
        }
        return statusCode;
    }

    public ConnectionResultCache(GoogleApiAvailabilityLight availability) {
        Preconditions.checkNotNull(availability);
        this.availability = availability;
    }

    public final void clearCache() {
        this.resultCache.clear();
    }
}
