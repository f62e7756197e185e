/*
 * Server side of IGoogleCertificatesApi. asInterface returns null for a null binder, the local
 * object for an in-process binder, and a GoogleCertificatesProxy otherwise. Only transaction 5 is
 * handled: it reads the query and the context binder, calls verifyCertificate, and replies with 1
 * or 0 after the no-exception header.
 */
package gms.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzk;
import com.google.android.gms.dynamic.IObjectWrapper;

import binder.BaseStub;
import binder.ParcelCodec;

public abstract class GoogleCertificatesStub extends BaseStub implements GoogleCertificatesInterface {
    public static GoogleCertificatesInterface asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
        if (local instanceof GoogleCertificatesInterface) {
            return (GoogleCertificatesInterface) local;
        }
        return new GoogleCertificatesProxy(binder);
    }

    protected GoogleCertificatesStub() {
        super("com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply) throws RemoteException {
        // Code 5 must match GoogleCertificatesProxy: the query, then the wrapped context.
        if (code != 5) {
            return false;
        }
        // Read before the binder, the same order GoogleCertificatesProxy writes them in.
        zzk query = ParcelCodec.readTypedObject(data, zzk.CREATOR);
        boolean verified = verifyCertificate(query, IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        // Sent as an int because the proxy reads it with readInt.
        reply.writeInt(verified ? 1 : 0);
        return true;
    }
}
