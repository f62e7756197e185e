/*
 * Receives the decoded service replies for one operation and writes them into its fields. Failures
 * go straight to the operation's task. Code-sent, timeout, completion and phone replies only
 * record data and complete nothing.
 */
package auth.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzek;
import com.google.firebase.auth.PhoneAuthCredential;

/** The callback binder of one operation: the replies that AuthResponseStub decodes land on it. */
class ResponseCallback extends AuthResponseStub {
    final ApiOperation<?, ?> operation;

    ResponseCallback(ApiOperation<?, ?> operation) {
        this.operation = operation;
    }

    void onFailure(Status status) {
        operation.fail(status);
    }

    void onFailureWithCredential(Status status, PhoneAuthCredential credential) {
        // The credential is stored before failing, so it is already on the operation when the
        // failure reaches the task.
        operation.phoneCredential = credential;
        operation.fail(status);
    }

    void onCodeSent(String verificationId) {
        operation.verificationId = verificationId;
    }

    void onAutoRetrievalTimeout(String verificationId) {
        // This uses the same field as onCodeSent, so the later of the two replies wins.
        operation.verificationId = verificationId;
    }

    void onVerificationCompleted(PhoneAuthCredential credential) {
        operation.phoneCredential = credential;
    }

    void onPhoneAuthResponse(zzek response) {
        operation.phoneResponse = response;
    }
}
