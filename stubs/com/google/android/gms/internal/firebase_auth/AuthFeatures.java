/* Stand-in for the Play services feature that Firebase Auth's service calls ask for. */
package com.google.android.gms.internal.firebase_auth;

import com.google.android.gms.common.Feature;

public final class AuthFeatures {
    public static final Feature FIREBASE_AUTH = new Feature("firebase_auth", 1);

    private AuthFeatures() {
    }
}
