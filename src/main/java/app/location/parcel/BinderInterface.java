/*
 * Wraps an IBinder supplied by a subclass and hands the same object back from asBinder.
 */
package app.location.parcel;

import android.os.IBinder;
import android.os.IInterface;

public class BinderInterface implements IInterface {
    private final IBinder binder;

    protected BinderInterface(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
