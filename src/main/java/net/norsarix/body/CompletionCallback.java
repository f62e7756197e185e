/*
 * End callback that completes the future with the stream's error if there was one, otherwise with
 * the collected buffer.
 */
package net.norsarix.body;

import com.koushikdutta.async.callback.CompletedCallback;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.SimpleFuture;

final class CompletionCallback implements CompletedCallback {
    final SimpleFuture future;
    final ByteBufferList buffer;

    CompletionCallback(SimpleFuture future, ByteBufferList buffer) {
        this.future = future;
        this.buffer = buffer;
    }

    @Override
    public final void onCompleted(Exception ex) {
        if (ex != null) {
            this.future.setComplete(ex);
            return;
        }
        // Any exception raised while completing with the buffer becomes the future's failure
        // instead of escaping the callback.
        try {
            this.future.setComplete((Object) this.buffer);
        }
        catch (Exception e) {
            this.future.setComplete(e);
        }
    }
}
