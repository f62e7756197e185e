/* Stand-in for Firebase Auth's account-info reply (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

public final class zzfa extends AuthMessage {
    public static final Creator<zzfa> CREATOR = creator(zzfa::new);

    public zzfa(Bundle fields) {
        super(fields);
    }

    public String getUid() {
        return fields.getString("localId");
    }
}
