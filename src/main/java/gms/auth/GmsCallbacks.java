package gms.auth;

import android.os.IInterface;

import com.google.android.gms.common.internal.GetServiceRequest;

/**
 * Binder interface whose single call sends a service request along with the callbacks object.
 */
public interface GmsCallbacks extends IInterface {
    void getService(com.google.android.gms.common.internal.b_2.i_2 callbacks, GetServiceRequest getServiceRequest);
}
