/* Stand-in for Firebase Auth's phone credential (firebase-auth is not served here). */
package com.google.firebase.auth;

import android.os.Bundle;

public final class PhoneAuthCredential extends AuthCredential {
    public static final Creator<PhoneAuthCredential> CREATOR = creator(PhoneAuthCredential::new);

    public PhoneAuthCredential(Bundle fields) {
        super(fields);
    }
}
