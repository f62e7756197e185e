/*
 * Server side of ICertData. asInterface returns null for a null binder, the in-process object when
 * the binder has one, and a CertDataProxy otherwise. dispatchTransaction maps code 1 to
 * getCertificateWrapper and code 2 to getCertificateCount, writing the no-exception header before
 * each result. Any other code returns false.
 */
package gms.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseStub;
import binder.ParcelCodec;
import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class CertDataStub extends BaseStub implements CertDataInterface {
    public static CertDataInterface asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder in the same process hands back the local object, so calls on it skip parceling.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
        if (local instanceof CertDataInterface) {
            return (CertDataInterface) local;
        }
        return new CertDataProxy(binder);
    }

    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply) throws RemoteException {
        if (code == 1) {
            // The implementation runs before any reply data is written, so an exception from it
            // leaves the reply empty.
            IObjectWrapper certificateWrapper = getCertificateWrapper();
            reply.writeNoException();
            // getCertificateWrapper() must return an IObjectWrapper.Stub, because this cast runs
            // after the no-exception header is written.
            IObjectWrapper.Stub binder = (IObjectWrapper.Stub) certificateWrapper;
            // Reading this field makes sure ParcelCodec is initialised.
            int marker = ParcelCodec.LOADED;
            reply.writeStrongBinder(binder);
        } else if (code != 2) {
            return false;
        } else {
            int certificateCount = getCertificateCount();
            reply.writeNoException();
            // Written right after the header so CertDataProxy can read the count with a single
            // readInt.
            reply.writeInt(certificateCount);
        }
        return true;
    }
}
