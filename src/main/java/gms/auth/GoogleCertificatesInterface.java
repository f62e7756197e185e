/*
 * Binder interface that checks a zzk query together with a wrapped context and reports whether the
 * check passes.
 */
package gms.auth;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.zzk;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface GoogleCertificatesInterface extends IInterface {
    boolean verifyCertificate(zzk query, IObjectWrapper context) throws RemoteException;
}
