/* Stand-in for Firebase Auth's credential type (firebase-auth is not served here). */
package com.google.firebase.auth;

import android.os.Bundle;

import com.google.android.gms.internal.firebase_auth.AuthMessage;

/**
 * Declares neither getProvider() nor getSignInMethod(), which Firebase's AuthCredential makes
 * every credential implement.
 */
public abstract class AuthCredential extends AuthMessage {
    protected AuthCredential(Bundle fields) {
        super(fields);
    }
}
