/*
 * The public handle for the auth API. It is built with the app's options and the default settings,
 * and it has a helper that turns an account reply into a user object.
 */
package auth.internal;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.internal.zzp;

/** The auth API as a Play services API with its options; the operations run on its client. */
public final class FirebaseAuthClient extends GoogleApi<AuthOptions> {
    FirebaseAuthClient(Context context, AuthOptions options) {
        super(context, FirebaseAuthApi.API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /** The signed-in user that an account-info reply describes. */
    static zzp createUser(FirebaseApp app, zzfa userInfo) {
        // Only the reply's uid goes into the new object; the rest of the reply is not read here.
        return new zzp(app, userInfo.getUid());
    }
}
