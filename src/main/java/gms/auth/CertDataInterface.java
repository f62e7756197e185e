package gms.auth;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.ObjectHandle;

/**
 * Binder interface that exposes a certificate count and a wrapped certificate object.
 */
public interface CertDataInterface extends IInterface {
    int getCertificateCount() throws RemoteException;

    ObjectHandle getCertificateWrapper() throws RemoteException;
}
