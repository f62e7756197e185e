package auth.internal;

import android.content.Context;

import com.google.android.gms.common.api.a_2;

public final class FirebaseAuthApi {

    public static final a_2<AuthOptions> API;

    static {
        a_2.f_2 resourceResolver = new a_2.f_2<>();
        AuthClientFactory clientFactory = new AuthClientFactory();
        // Built once in the static initializer. Every createClient call still returns a new
        // FirebaseAuthClient.
        API = new a_2<>("InternalFirebaseAuth.FIREBASE_AUTH_API", clientFactory, resourceResolver);
    }

    public static FirebaseAuthClient createClient(Context context, AuthOptions options) {
        return new FirebaseAuthClient(context, options);
    }
}
