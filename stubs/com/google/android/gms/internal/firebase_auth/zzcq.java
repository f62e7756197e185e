/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzcq extends AuthMessage {
    public static final Creator<zzcq> CREATOR = creator(zzcq::new);

    public zzcq(Bundle fields) {
        super(fields);
    }
}
