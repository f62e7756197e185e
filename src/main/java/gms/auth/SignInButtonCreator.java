/*
 * Binder interface that builds a sign-in button from a wrapped context and a button configuration,
 * and returns the button wrapped as an IObjectWrapper.
 */
package gms.auth;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.internal.SignInButtonConfig;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface SignInButtonCreator extends IInterface {
    IObjectWrapper buildSignInButton(IObjectWrapper context, SignInButtonConfig buttonConfig) throws RemoteException;
}
