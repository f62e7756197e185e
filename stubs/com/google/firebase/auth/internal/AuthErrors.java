/* Stand-in for Firebase Auth's mapping of an error name to a Status (firebase-auth is not served). */
package com.google.firebase.auth.internal;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class AuthErrors {
    private AuthErrors() {
    }

    public static Status statusFor(String errorName) {
        return new Status(CommonStatusCodes.ERROR, errorName);
    }
}
