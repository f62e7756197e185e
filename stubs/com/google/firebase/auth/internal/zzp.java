/* Stand-in for Firebase Auth's signed-in user (firebase-auth is not served here). */
package com.google.firebase.auth.internal;

import com.google.firebase.FirebaseApp;

/**
 * Keeps only the app and uid here; Firebase's signed-in user is a FirebaseUser that also carries
 * tokens, provider data and profile fields.
 */
public final class zzp {
    private final FirebaseApp app;
    private final String uid;

    public zzp(FirebaseApp app, String uid) {
        this.app = app;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
