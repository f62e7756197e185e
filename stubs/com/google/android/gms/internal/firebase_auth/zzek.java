/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzek extends AuthMessage {
    public static final Creator<zzek> CREATOR = creator(zzek::new);

    public zzek(Bundle fields) {
        super(fields);
    }
}
