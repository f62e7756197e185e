/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzem extends AuthMessage {
    public static final Creator<zzem> CREATOR = creator(zzem::new);

    public zzem(Bundle fields) {
        super(fields);
    }
}
