/* Stand-in for Firebase Auth's email-credential request (firebase-auth is not served here). */
package com.google.android.gms.internal.firebase_auth;

import android.os.Bundle;

import com.google.firebase.auth.EmailAuthCredential;

public final class zzds extends AuthMessage {
    public static final Creator<zzds> CREATOR = creator(zzds::new);

    public zzds(Bundle fields) {
        super(fields);
    }

    public zzds(EmailAuthCredential credential) {
        this(new Bundle());
        fields.putParcelable("credential", credential);
    }

    public EmailAuthCredential getCredential() {
        return fields.getParcelable("credential");
    }
}
