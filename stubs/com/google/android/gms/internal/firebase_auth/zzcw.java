/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzcw extends AuthMessage {
    public static final Creator<zzcw> CREATOR = creator(zzcw::new);

    public zzcw(Bundle fields) {
        super(fields);
    }
}
