/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzeq extends AuthMessage {
    public static final Creator<zzeq> CREATOR = creator(zzeq::new);

    public zzeq(Bundle fields) {
        super(fields);
    }
}
