/*
 * Stand-in for Firebase Auth's sign-in-with-credential request (firebase-auth is not served
 * here): the credential, the tenant, and whether a secure token is asked back.
 */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

import com.google.firebase.auth.AuthCredential;

public final class zzgc extends AuthMessage {
    public static final Creator<zzgc> CREATOR = creator(zzgc::new);

    public zzgc(Bundle fields) {
        super(fields);
    }

    public static zzgc of(AuthCredential credential, String tenantId) {
        zzgc request = new zzgc(new Bundle());
        request.fields.putParcelable("credential", credential);
        request.fields.putString("tenantId", tenantId);
        return request;
    }

    public zzgc returnSecureToken() {
        fields.putBoolean("returnSecureToken", true);
        return this;
    }
}
