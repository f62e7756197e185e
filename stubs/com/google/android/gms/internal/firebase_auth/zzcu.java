/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzcu extends AuthMessage {
    public static final Creator<zzcu> CREATOR = creator(zzcu::new);

    public zzcu(Bundle fields) {
        super(fields);
    }
}
