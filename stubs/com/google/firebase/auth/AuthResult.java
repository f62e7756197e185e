/* Stand-in for Firebase Auth's sign-in result (firebase-auth is not served here). */
package com.google.firebase.auth;

import com.google.firebase.auth.internal.zzp;

public interface AuthResult {
    /**
     * Firebase's AuthResult also offers getAdditionalUserInfo() and getCredential(), which this
     * stub leaves out.
     */
    zzp getUser();
}
