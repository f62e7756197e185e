/*
 * Bridges an operation's two outcomes to a TaskCompletionSource.
 */
package auth.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Hands an operation's result, or its failure as an ApiException, to the caller's task. */
final class CallbackAdapter<ResultT, CallbackT> {
    private final TaskCompletionSource<ResultT> task;

    /** The operation is the one whose outcome this carries; only its task is kept. */
    CallbackAdapter(ApiOperation<ResultT, ?> operation, TaskCompletionSource<ResultT> task) {
        this.task = task;
    }

    void onResult(ResultT result) {
        // A TaskCompletionSource completes only once: a second onResult or onFailure throws
        // IllegalStateException, so each operation must report exactly one outcome.
        task.setResult(result);
    }

    void onFailure(Status status) {
        // The Status is wrapped so that task listeners can read it through
        // ApiException.getStatus().
        task.setException(new ApiException(status));
    }
}
