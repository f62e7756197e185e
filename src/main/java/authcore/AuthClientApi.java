/*
 * A one-method listener that receives the token reply and the user object together.
 */
package authcore;

import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.firebase.auth.internal.zzp;

/** Hears the tokens and the user that an auth operation ends with. */
public interface AuthClientApi {
    void onResponse(zzff tokenResponse, zzp user);
}
