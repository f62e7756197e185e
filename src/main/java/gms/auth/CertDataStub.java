package gms.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseStub;
import binder.ParcelCodec;
import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class CertDataStub extends BaseStub implements CertDataInterface {
    /**
     * A null binder gives null. A local implementation is returned directly; otherwise calls go
     * through a CertDataProxy.
     */
    public static CertDataInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
        if (queryLocalInterface instanceof CertDataInterface) {
            return (CertDataInterface) queryLocalInterface;
        }
        return new CertDataProxy(iBinder);
    }

    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        // These codes must match CertDataProxy: 1 returns the certificate wrapper binder, 2
        // returns the count, and any other code returns false.
        if (i == 1) {
            IObjectWrapper certificateWrapper = getCertificateWrapper();
            parcel2.writeNoException();
            // getCertificateWrapper() must return an IObjectWrapper.Stub, because this cast runs
            // after the no-exception header is written.
            IObjectWrapper.Stub binder = (IObjectWrapper.Stub) certificateWrapper;
            // Reading this field makes sure ParcelCodec is initialised.
            int marker = ParcelCodec.LOADED;
            parcel2.writeStrongBinder(binder);
        } else if (i != 2) {
            return false;
        } else {
            int certificateCount = getCertificateCount();
            parcel2.writeNoException();
            parcel2.writeInt(certificateCount);
        }
        return true;
    }
}
