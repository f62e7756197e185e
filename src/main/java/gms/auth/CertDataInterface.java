/*
 * Binder interface for certificate data, exposing a count and a wrapped certificate object; both
 * calls can fail with RemoteException.
 */
package gms.auth;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertDataInterface extends IInterface {
    int getCertificateCount() throws RemoteException;

    IObjectWrapper getCertificateWrapper() throws RemoteException;
}
