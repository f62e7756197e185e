package auth.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Hands an operation's result, or its failure as an ApiException, to the caller's task. */
final class CallbackAdapter<ResultT, CallbackT> {
    private final ApiOperation<ResultT, ?> operation;
    private final TaskCompletionSource<ResultT> task;

    CallbackAdapter(ApiOperation<ResultT, ?> operation, TaskCompletionSource<ResultT> task) {
        this.operation = operation;
        this.task = task;
    }

    void onResult(ResultT result) {
        task.setResult(result);
    }

    void onFailure(Status status) {
        task.setException(new ApiException(status));
    }
}
