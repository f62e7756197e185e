/*
 * Binder interface through which a client requests a service, passing the request and the
 * callbacks object that receives the result.
 */
package gms.auth;

import android.os.IInterface;

import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;

public interface GmsCallbacks extends IInterface {
    void getService(IGmsCallbacks callbacks, GetServiceRequest getServiceRequest);
}
