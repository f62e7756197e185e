/* Stand-in for one of Firebase Auth's parcels (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzdu extends AuthMessage {
    public static final Creator<zzdu> CREATOR = creator(zzdu::new);

    public zzdu(Bundle fields) {
        super(fields);
    }
}
