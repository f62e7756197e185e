/*
 * The client half of a hand-written binder interface. obtainData starts a parcel stamped with the
 * descriptor, the caller writes its arguments, and transact sends the parcel and returns the reply
 * for reading.
 */
package binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.location.parcel.BinderInterface;

/** The calling side of a binder interface: each call is a parcel under the interface's token. */
public class BaseProxy extends BinderInterface {
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        super(remote);
        this.descriptor = descriptor;
    }

    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        // The token goes first so the receiving stub can check it before reading any argument.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the call and returns the reply past its exception header; the caller recycles it. */
    protected final Parcel transact(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags of 0 make the call blocking, with a reply.
            asBinder().transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote, before the caller reads any results.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // On failure the reply is recycled here, because the caller never receives it.
            reply.recycle();
            throw e;
        } finally {
            // The data parcel is recycled on every path, so callers must not touch it after this
            // call.
            data.recycle();
        }
    }

    /** Sends a call whose reply holds nothing but its exception header. */
    protected final void transactAndRecycle(Parcel data, int code) throws RemoteException {
        transact(data, code).recycle();
    }
}
