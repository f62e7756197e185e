/*
 * Links an email credential to this.user as an operation with response type 2. createCall produces
 * a TaskApiCall that, when run against the connected client, wraps the task callback, attaches the
 * credential to the user and sends a zzds through linkEmailCredential. In legacy mode it sends the
 * bare credential through signInWithEmailCredential instead. onSuccess turns the stored user info
 * into a user, hands the token response and user to resultCallback and completes the task with
 * that user.
 */
package auth.internal;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.firebase_auth.AuthFeatures;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import authcore.AuthClientApi;

final class LinkEmailAuthOperation extends ApiOperation<AuthResult, AuthClientApi> {
    private final EmailAuthCredential credential;

    public LinkEmailAuthOperation(EmailAuthCredential credential) {
        // Response type 2 means AuthResponseStub accepts only code 2 replies, which carry both the
        // token response and the user info that onSuccess reads.
        super(2);
        if (credential == null) {
            throw new NullPointerException("credential cannot be null");
        }
        this.credential = credential;
    }
    @Override
    public final TaskApiCall<AuthServiceClient, AuthResult> createCall() {
        TaskApiCall.Builder<AuthServiceClient, AuthResult> builder = TaskApiCall.builder();
        builder.setAutoResolveMissingFeatures(false);
        // The call declares no feature in legacy mode or when skipFeatures is set, and otherwise
        // requires FIREBASE_AUTH. Because auto-resolve is off, a missing feature is not resolved
        // automatically.
        builder.setFeatures(this.useLegacyApi || this.skipFeatures ? null : new Feature[]{AuthFeatures.FIREBASE_AUTH});
        builder.run((client, callback) -> {
            // A new adapter is made each time the call runs, which ties this operation to that
            // run's task callback.
            taskCallback = new CallbackAdapter<>(this, callback);
            EmailAuthCredential credential = this.credential;
            // linkTo changes the stored credential itself, and only afterwards is the zzds built
            // from it, so the request carries the linked credential.
            credential.linkTo(this.user);
            zzds request = new zzds(credential);
            if (this.useLegacyApi) {
                client.getAuthService().signInWithEmailCredential(request.getCredential(), this.responseCallback);
            } else {
                client.getAuthService().linkEmailCredential(request, this.responseCallback);
            }
        });
        return builder.build();
    }

    @Override
    public final void onSuccess() {
        zzp response = FirebaseAuthClient.createUser(this.firebaseApp, this.userInfo);
        this.resultCallback.onResponse(this.tokenResponse, response);
        setResult(new zzj(response));
    }

    @Override
    public final String getName() {
        return "linkEmailAuthCredential";
    }
}
