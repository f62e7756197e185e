/*
 * Builds the client object that the auth API connects through. buildClient hands the context,
 * looper, settings, options and both listeners, unchanged, to a new AuthClientImpl.
 */
package auth.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * FirebaseAuthApi creates one instance of this builder in its static initializer and passes it to
 * the Api registration.
 */
final class AuthClientFactory extends Api.AbstractClientBuilder<AuthServiceClient, AuthOptions> {
    @Override
    public final AuthServiceClient buildClient(Context context, Looper looper, ClientSettings settings, AuthOptions options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // The options given for this API are AuthOptions, as Api<AuthOptions> types them.
        return new AuthClientImpl(context, looper, settings, options, callbacks, listener);
    }
}
