/*
 * Lives in Play services' internal package to reach doExecute. It runs the call on the given
 * client on the calling thread and returns a fresh completion source's task, which finishes only
 * once the call sets a result or exception on it.
 */
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Runs a TaskApiCall on a client, as Play services does once the client is connected. */
public final class TaskApiCalls {
    private TaskApiCalls() {
    }

    public static <A extends Api.AnyClient, R> Task<R> run(TaskApiCall<A, R> call, A client) throws RemoteException {
        TaskCompletionSource<R> task = new TaskCompletionSource<>();
        call.doExecute(client, task);
        return task.getTask();
    }
}
