/*
 * The server half that matches BaseProxy: it is registered under its descriptor, passes system
 * codes to the default handler, checks the token, and then dispatches.
 */
package binder;

import android.os.Parcel;
import android.os.RemoteException;

import app.location.parcel.BinderStub;

/**
 * The receiving side of a binder interface: it checks each call's interface token and hands the
 * call to dispatchTransaction by its code.
 */
public abstract class BaseStub extends BinderStub {
    protected BaseStub(String descriptor) {
        // Attaching this lets queryLocalInterface return the stub itself to callers in the same
        // process.
        attachInterface(this, descriptor);
    }

    /** Reads one call's arguments and writes its reply; false for a code it does not know. */
    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply) throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are the binder's own, such as the interface query, and
        // get the default handling.
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws SecurityException when the token differs, before any argument is read.
        data.enforceInterface(getInterfaceDescriptor());
        return dispatchTransaction(code, data, reply);
    }
}
