package gms.auth;

import android.os.IBinder;
import android.os.IInterface;

import binder.BaseStub;

public abstract class GoogleCertificatesStub extends BaseStub implements GoogleCertificatesInterface {
    /**
     * A null binder gives null. A local implementation is returned as is; otherwise calls go
     * through GoogleCertificatesProxy.
     */
    public static GoogleCertificatesInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
        if (queryLocalInterface instanceof GoogleCertificatesInterface) {
            return (GoogleCertificatesInterface) queryLocalInterface;
        }
        return new GoogleCertificatesProxy(iBinder);
    }

    protected GoogleCertificatesStub() {
        super(null);
    }
}
