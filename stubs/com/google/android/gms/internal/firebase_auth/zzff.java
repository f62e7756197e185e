/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzff extends AuthMessage {
    public static final Creator<zzff> CREATOR = creator(zzff::new);

    public zzff(Bundle fields) {
        super(fields);
    }
}
