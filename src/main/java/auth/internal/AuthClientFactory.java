package auth.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a_2;

final class AuthClientFactory extends a_2.a_3<AuthServiceClient, AuthOptions> {
    @Override
    public final a_2.e_2 b(Context context, Looper looper, h2.a_2 settings, a_2.c_2 options, g2.c_2 callbacks, g2.i_2 listener) {
        // The cast assumes the options given for this API are AuthOptions. Any other type throws
        // ClassCastException.
        return new AuthClientImpl(context, looper, settings, ((AuthOptions)options), callbacks, listener);
    }
}
