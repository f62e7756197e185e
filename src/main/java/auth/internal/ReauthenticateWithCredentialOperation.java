/*
 * Reauthenticates this.user with any credential. The constructor wraps the credential and tenant
 * id in a zzgc marked returnSecureToken, inside a zzdm. createCall sends the zzdm through
 * reauthenticateWithCredential, or in legacy mode sends the inner zzgc through verifyPhoneNumber.
 * onSuccess completes the task only when the reply belongs to the same uid, and otherwise fails
 * the operation.
 */
package auth.internal;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.firebase_auth.AuthFeatures;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import authcore.AuthClientApi;

final class ReauthenticateWithCredentialOperation extends ApiOperation<AuthResult, AuthClientApi> {
    private final zzdm credentialRequest;

    public ReauthenticateWithCredentialOperation(AuthCredential credential, String tenantId) {
        super(2);
        // A null credential throws before zzgc.of runs, so no request is ever built from null.
        if(credential == null) {
            throw new NullPointerException("credential cannot be null");
        }
        zzgc request = zzgc.of(credential, tenantId);
        request.returnSecureToken();
        this.credentialRequest = new zzdm(request);
    }

    @Override
    public final TaskApiCall<AuthServiceClient, AuthResult> createCall() {
        TaskApiCall.Builder<AuthServiceClient, AuthResult> builder = TaskApiCall.builder();
        builder.setAutoResolveMissingFeatures(false);
        // The feature rule is the same as in the email operations: none in legacy mode or with
        // skipFeatures, and FIREBASE_AUTH otherwise.
        builder.setFeatures(this.useLegacyApi || this.skipFeatures ? null : new Feature[]{AuthFeatures.FIREBASE_AUTH});
        builder.run((client, callback) -> {
            taskCallback = new CallbackAdapter<>(this, callback);
            if (this.useLegacyApi) {
                client.getAuthService().verifyPhoneNumber(credentialRequest.getRequest(), this.responseCallback);
                // This return stops the current-API call from also being sent after the legacy
                // one.
                return;
            }
            client.getAuthService().reauthenticateWithCredential(credentialRequest, this.responseCallback);
        });
        return builder.build();
    }

    @Override
    public final void onSuccess() {
        zzp response = FirebaseAuthClient.createUser(this.firebaseApp, this.userInfo);
        // Uids are compared ignoring case. For example, a stored uid abc and a returned uid ABC
        // still count as the same user.
        if(this.user.getUid().equalsIgnoreCase(response.getUid())) {
            this.resultCallback.onResponse(this.tokenResponse, response);
            setResult(new zzj(response));
            return;
        }
        // A mismatched uid fails with status code 17024 and skips both resultCallback and
        // setResult, so the returned token is not passed on.
        fail(new Status(17024, null));
    }

    @Override
    public final String getName() {
        return "reauthenticateWithCredentialWithData";
    }
}
