/*
 * The base of one auth call. A subclass builds the service call, replies land on responseCallback
 * and are written into the fields here, and completion goes through taskCallback to the caller's
 * task. dispatchResponse runs the subclass's onSuccess, while a failure goes to the task without
 * passing through onSuccess. The fields are mutable state shared by the callback and the subclass.
 */
package auth.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.firebase_auth.zzek;
import com.google.android.gms.internal.firebase_auth.zzem;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.internal.zzp;

import authcore.AuthClientApi;

/**
 * One auth call: createCall runs it on the service with responseCallback as its callback, the
 * reply of the expected responseType fills the fields below, and onSuccess turns them into the
 * result, which goes to the caller's task (or its failure does).
 */
abstract class ApiOperation<ResultT, CallbackT extends AuthClientApi> {
    final int responseType;
    /**
     * Built in the initializer with this, so each operation owns exactly one callback, tied to it
     * from construction.
     */
    final ResponseCallback responseCallback = new ResponseCallback(this);
    FirebaseApp firebaseApp;
    zzp user;
    CallbackT resultCallback;
    boolean useLegacyApi;
    boolean skipFeatures;
    CallbackAdapter<ResultT, CallbackT> taskCallback;
    zzff tokenResponse;
    zzfa userInfo;
    zzem secondFactorResponse;
    String verificationId;
    PhoneAuthCredential phoneCredential;
    zzek phoneResponse;

    ApiOperation(int responseType) {
        this.responseType = responseType;
    }

    abstract TaskApiCall<AuthServiceClient, ResultT> createCall();

    abstract void onSuccess();

    abstract String getName();

    /**
     * A static entry point that runs the subclass's onSuccess and does nothing else.
     */
    static void dispatchResponse(ApiOperation<?, ?> operation) {
        operation.onSuccess();
    }

    final void setResult(ResultT result) {
        // taskCallback has no default, so it must be assigned before a result or failure arrives;
        // otherwise this throws NullPointerException.
        taskCallback.onResult(result);
    }

    final void fail(Status status) {
        taskCallback.onFailure(status);
    }
}
