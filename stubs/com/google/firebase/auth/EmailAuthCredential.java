/*
 * Stand-in for Firebase Auth's email credential (firebase-auth is not served here): an e-mail
 * and password, and the user it is linked to.
 */
package com.google.firebase.auth;

import android.os.Bundle;

import com.google.firebase.auth.internal.zzp;

public final class EmailAuthCredential extends AuthCredential {
    public static final Creator<EmailAuthCredential> CREATOR = creator(EmailAuthCredential::new);

    public EmailAuthCredential(Bundle fields) {
        super(fields);
    }

    public EmailAuthCredential(String email, String password) {
        this(new Bundle());
        fields.putString("email", email);
        fields.putString("password", password);
    }

    public void linkTo(zzp user) {
        fields.putString("linkedUid", user.getUid());
    }
}
