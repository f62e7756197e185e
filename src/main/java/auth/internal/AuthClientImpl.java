/*
 * Connects to the remote auth service through GmsClient. The start action and the descriptor
 * locate and identify the service, the request extras add the API key, and the bound binder
 * becomes an AuthService that getAuthService hands to operations.
 */
package auth.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * The Play services client of the auth service: it binds the service, gives it the API key with
 * the connection, and talks to it through AuthServiceProxy (or the local object in-process).
 */
final class AuthClientImpl extends GmsClient<AuthService> implements AuthServiceClient {
    static final String SERVICE_DESCRIPTOR = "com.google.firebase.auth.api.internal.IFirebaseAuthService";
    private final AuthOptions options;

    AuthClientImpl(Context context, Looper looper, ClientSettings settings, AuthOptions options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        super(context, looper, 112, settings, callbacks, listener);
        // The options are kept for the API key that is sent when the service is requested.
        this.options = options;
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.firebase.auth.api.gms.service.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return SERVICE_DESCRIPTOR;
    }

    @Override
    protected AuthService createServiceInterface(IBinder binder) {
        // queryLocalInterface finds an object only when the service lives in this process, and
        // calls on that object skip marshalling.
        IInterface local = binder.queryLocalInterface(SERVICE_DESCRIPTOR);
        // Any other binder, or a local object of another type, is wrapped in a proxy that sends
        // parcels.
        return local instanceof AuthService ? (AuthService) local : new AuthServiceProxy(binder);
    }

    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        Bundle extras = super.getGetServiceRequestExtraArgs();
        // The key is added to the bundle from super, so the default extras are kept.
        extras.putString("com.google.firebase.auth.API_KEY", options.getApiKey());
        return extras;
    }

    @Override
    public AuthService getAuthService() throws DeadObjectException {
        // A DeadObjectException from getService reaches the caller, which must handle a dropped
        // connection.
        return getService();
    }
}
