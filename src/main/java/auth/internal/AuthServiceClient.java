/*
 * Narrows a Play services client to one that hands out the auth service, whose connection may
 * already be gone.
 */
package auth.internal;

import android.os.DeadObjectException;

import com.google.android.gms.common.api.Api;

/** The connected client of the auth service, which the operations' calls run on. */
interface AuthServiceClient extends Api.Client {
    AuthService getAuthService() throws DeadObjectException;
}
