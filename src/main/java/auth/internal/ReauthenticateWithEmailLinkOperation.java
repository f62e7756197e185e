/*
 * Reauthenticates this.user with an email-link credential as an operation with response type 2. It
 * sends the same zzds request that linking uses, through linkEmailCredential, or in legacy mode
 * sends the unwrapped credential through signInWithEmailCredential. Unlike LinkEmailAuthOperation
 * it never calls linkTo on the credential. onSuccess completes only when the returned uid matches
 * the current user's.
 */
package auth.internal;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.firebase_auth.AuthFeatures;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import authcore.AuthClientApi;

final class ReauthenticateWithEmailLinkOperation extends ApiOperation<AuthResult, AuthClientApi> {
    private final zzds emailCredentialRequest;

    public ReauthenticateWithEmailLinkOperation(EmailAuthCredential emailCredential) {
        super(2);
        // The zzds is built once here and reused every time the call runs.
        this.emailCredentialRequest = new zzds(emailCredential);
    }

    @Override
    public final TaskApiCall<AuthServiceClient, AuthResult> createCall() {
        TaskApiCall.Builder<AuthServiceClient, AuthResult> builder = TaskApiCall.builder();
        builder.setAutoResolveMissingFeatures(false);
        // Legacy mode or skipFeatures declares no feature. Otherwise FIREBASE_AUTH is required,
        // and with auto-resolve off a missing feature is not resolved automatically.
        Feature[] features = this.useLegacyApi || this.skipFeatures ? null : new Feature[]{AuthFeatures.FIREBASE_AUTH};
        builder.setFeatures(features);
        builder.run((client, callback) -> {
            taskCallback = new CallbackAdapter<>(this, callback);
            if (this.useLegacyApi) {
                client.getAuthService().signInWithEmailCredential(this.emailCredentialRequest.getCredential(), this.responseCallback);
                // Returning here keeps the legacy and current requests from both being sent.
                return;
            }
            client.getAuthService().linkEmailCredential(this.emailCredentialRequest, this.responseCallback);
        });
        return builder.build();
    }

    @Override
    public final void onSuccess() {
        zzp response = FirebaseAuthClient.createUser(this.firebaseApp, this.userInfo);
        // The uids are matched ignoring case, so the same account counts even if the letter case
        // differs.
        if(this.user.getUid().equalsIgnoreCase(response.getUid())) {
            this.resultCallback.onResponse(this.tokenResponse, response);
            setResult(new zzj(response));
            return;
        }
        // A different user ends the operation with status code 17024 and never reaches setResult.
        fail(new Status(17024, null));
    }

    @Override
    public final String getName() {
        return "reauthenticateWithEmailLinkWithData";
    }
}
