/*
 * Client side of IGoogleCertificatesApi: verifyCertificate writes the query and the context
 * binder, sends transaction 5 and reads the boolean result from the reply.
 */
package gms.auth;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzk;

import binder.BaseProxy;
import binder.ParcelCodec;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class GoogleCertificatesProxy extends BaseProxy implements GoogleCertificatesInterface {
    @Override
    public final boolean verifyCertificate(zzk query, IObjectWrapper context) throws RemoteException {
        Parcel data = obtainData();
        // Reading this field makes sure ParcelCodec is initialised.
        int marker = ParcelCodec.LOADED;
        // The leading 1 marks the query as present, which is the layout GoogleCertificatesStub
        // reads with readTypedObject.
        data.writeInt(1);
        query.writeToParcel(data, 0);
        data.writeStrongBinder(context.asBinder());
        Parcel reply = transact(data, 5);
        // Any nonzero int counts as true; the stub writes only 1 or 0.
        boolean verified = reply.readInt() != 0;
        reply.recycle();
        return verified;
    }

    GoogleCertificatesProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }
}
