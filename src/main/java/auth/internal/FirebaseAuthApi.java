/*
 * Builds the single Api registration for the auth client once, in the static initializer, from an
 * AuthClientFactory and a new client key. createClient wraps the context and options in a new
 * FirebaseAuthClient.
 */
package auth.internal;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class FirebaseAuthApi {

    public static final Api<AuthOptions> API;

    static {
        Api.ClientKey<AuthServiceClient> resourceResolver = new Api.ClientKey<>();
        AuthClientFactory clientFactory = new AuthClientFactory();
        API = new Api<>("InternalFirebaseAuth.FIREBASE_AUTH_API", clientFactory, resourceResolver);
    }

    public static FirebaseAuthClient createClient(Context context, AuthOptions options) {
        return new FirebaseAuthClient(context, options);
    }
}
