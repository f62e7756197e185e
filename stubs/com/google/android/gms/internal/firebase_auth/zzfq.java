/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzfq extends AuthMessage {
    public static final Creator<zzfq> CREATOR = creator(zzfq::new);

    public zzfq(Bundle fields) {
        super(fields);
    }
}
