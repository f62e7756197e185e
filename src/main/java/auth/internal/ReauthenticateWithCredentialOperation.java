package auth.internal;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import g2.l_2;
import authcore.AuthClientApi;

/**
 * Reauthenticates this.user with a credential and tenant id. The result is accepted only when the
 * returned user's I0 matches this.user's.
 */
final class ReauthenticateWithCredentialOperation extends ApiOperation<AuthResult, AuthClientApi> {
    private final zzdm credentialRequest;

    public ReauthenticateWithCredentialOperation(AuthCredential credential, String tenantId) {
        super(2);
        if(credential == null) {
            throw new NullPointerException("credential cannot be null");
        }
        zzgc request = androidx.core.app.j.f(credential, tenantId);
        request.F0();
        this.credentialRequest = new zzdm(request);
    }

    @Override
    public final l_2<AuthServiceClient, AuthResult> createCall() {
        l_2.a_2<AuthServiceClient, AuthResult> builder = l_2.a();
        builder.c();
        builder.d(this.useLegacyApi || this.skipFeatures ? null : new Feature[]{com.google.android.gms.internal.firebase_auth.d1_2.a});
        builder.b((client, callback) -> {
            taskCallback = new CallbackAdapter<>(this, callback);
            if (this.useLegacyApi) {
                // The legacy path sends the wrapped zzgc through verifyPhoneNumber instead of
                // reauthenticateWithCredential.
                client.getAuthService().verifyPhoneNumber(credentialRequest.F0(), this.responseCallback);
                return;
            }
            client.getAuthService().reauthenticateWithCredential(credentialRequest, this.responseCallback);
        });
        return builder.a();
    }

    @Override
    public final void onSuccess() {
        zzp response = FirebaseAuthClient.createUser(this.firebaseApp, this.userInfo);
        // Compared ignoring case, so "AbC" and "abc" match. On a mismatch resultCallback is not
        // called, and the operation fails with status 17024.
        if(this.user.I0().equalsIgnoreCase(response.I0())) {
            this.resultCallback.onResponse(this.tokenResponse, response);
            setResult(new zzj(response));
            return;
        }
        fail(new Status(17024, null));
    }

    @Override
    public final String getName() {
        return "reauthenticateWithCredentialWithData";
    }
}
