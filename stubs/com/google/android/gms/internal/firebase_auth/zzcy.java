/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzcy extends AuthMessage {
    public static final Creator<zzcy> CREATOR = creator(zzcy::new);

    public zzcy(Bundle fields) {
        super(fields);
    }
}
