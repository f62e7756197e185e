/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzfr extends AuthMessage {
    public static final Creator<zzfr> CREATOR = creator(zzfr::new);

    public zzfr(Bundle fields) {
        super(fields);
    }
}
