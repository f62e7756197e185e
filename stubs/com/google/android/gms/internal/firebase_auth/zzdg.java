/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzdg extends AuthMessage {
    public static final Creator<zzdg> CREATOR = creator(zzdg::new);

    public zzdg(Bundle fields) {
        super(fields);
    }
}
