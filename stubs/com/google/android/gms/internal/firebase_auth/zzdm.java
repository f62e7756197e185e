/* Stand-in for Firebase Auth's reauthentication request (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzdm extends AuthMessage {
    public static final Creator<zzdm> CREATOR = creator(zzdm::new);

    public zzdm(Bundle fields) {
        super(fields);
    }

    public zzdm(zzgc request) {
        this(new Bundle());
        fields.putParcelable("request", request);
    }

    public zzgc getRequest() {
        return fields.getParcelable("request");
    }
}
