/* Stand-in for Firebase Auth's result of a sign-in (firebase-auth is not served here). */
package com.google.firebase.auth.internal;

import com.google.firebase.auth.AuthResult;

/**
 * Gives only the user here; Firebase's AuthResult also gives the sign-in credential and additional
 * user info.
 */
public final class zzj implements AuthResult {
    private final zzp user;

    public zzj(zzp user) {
        this.user = user;
    }

    @Override
    public zzp getUser() {
        return user;
    }
}
