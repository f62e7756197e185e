/*
 * Decodes incoming IGmsCallbacks binder transactions and passes them to the subclass's
 * IGmsCallbacks methods. Code 1 delivers a status, a service binder and a bundle to
 * onPostInitComplete, and code 3 delivers a status, a binder and a zzb object to zza. Code 2 is
 * read and then only logged as deprecated. Any other code returns false, marking the transaction
 * as not handled. Codes 1, 2 and 3 are answered with a no-exception reply.
 */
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
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply) throws RemoteException {
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    return false;
                }
                // Fields are read in the order the sender wrote them: the status int, then the
                // strong binder, then the typed zzb object.
                int statusCode = data.readInt();
                IBinder binder = data.readStrongBinder();
                zzb info = ParcelCodec.readTypedObject(data, zzb.CREATOR);
                ((IGmsCallbacks) this).zza(statusCode, binder, info);
            } else {
                data.readInt();
                Bundle bundle = ParcelCodec.readTypedObject(data, Bundle.CREATOR);
                // Logged at wtf level with a new Exception, so the log entry carries a stack trace
                // of where the callback arrived.
                Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
            }
        } else {
            int statusCode = data.readInt();
            IBinder binder = data.readStrongBinder();
            Bundle params = ParcelCodec.readTypedObject(data, Bundle.CREATOR);
            ((IGmsCallbacks) this).onPostInitComplete(statusCode, binder, params);
        }
        // Runs only after the callback returns, so an exception thrown by the callback means this
        // header is never written.
        reply.writeNoException();
        return true;
    }

    public AuthResponses() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }
}
