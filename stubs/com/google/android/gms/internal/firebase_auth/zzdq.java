/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzdq extends AuthMessage {
    public static final Creator<zzdq> CREATOR = creator(zzdq::new);

    public zzdq(Bundle fields) {
        super(fields);
    }
}
