/*
 * Client side of ICertData: each call sends an empty request under the ICertData descriptor and
 * reads a single result from the reply.
 */
package gms.auth;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class CertDataProxy extends BaseProxy implements CertDataInterface {
    @Override
    public final IObjectWrapper getCertificateWrapper() throws RemoteException {
        // Transaction code 1 must match CertDataStub, which replies with a strong binder that is
        // wrapped back into an IObjectWrapper here.
        Parcel reply = transact(obtainData(), 1);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override
    public final int getCertificateCount() throws RemoteException {
        // Code 2 asks for the count, which the stub writes as a single int after the no-exception
        // header.
        Parcel reply = transact(obtainData(), 2);
        int count = reply.readInt();
        reply.recycle();
        return count;
    }

    CertDataProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.ICertData");
    }
}
