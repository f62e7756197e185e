package gms.auth;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.zzb;

import binder.BaseStub;
import binder.ParcelCodec;

/**
 * Receiving side of IGmsCallbacks. Codes 1 and 3 cast this to IGmsCallbacks, so subclasses must be one.
 */
public abstract class AuthResponses extends BaseStub {
    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        // Unknown codes return false without writing a reply. Codes 1 to 3 always write a
        // no-exception reply.
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    return false;
                }
                int i2 = parcel.readInt();
                IBinder readStrongBinder = parcel.readStrongBinder();
                zzb info = ParcelCodec.readTypedObject(parcel, zzb.CREATOR);
                ((IGmsCallbacks) this).zza(i2, readStrongBinder, info);
            } else {
                // The code 2 payload is read and thrown away. The callback is deprecated and only
                // reported through Log.wtf.
                parcel.readInt();
                Bundle bundle = ParcelCodec.readTypedObject(parcel, Bundle.CREATOR);
                Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
            }
        } else {
            int readInt = parcel.readInt();
            IBinder readStrongBinder2 = parcel.readStrongBinder();
            Bundle bundle2 = ParcelCodec.readTypedObject(parcel, Bundle.CREATOR);
            ((IGmsCallbacks) this).onPostInitComplete(readInt, readStrongBinder2, bundle2);
        }
        parcel2.writeNoException();
        return true;
    }

    public AuthResponses() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }
}
