package net.norsarix.body;

import callback.CompletionHandler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.SimpleFuture;

final class CompletionCallback implements CompletionHandler {
    final SimpleFuture future;
    final ByteBufferList buffer;

    CompletionCallback(SimpleFuture future, ByteBufferList buffer) {
        this.future = future;
        this.buffer = buffer;
    }

    @Override
    public final void onCompleted(Exception ex) {
        // With an error, the collected buffer is never handed to the future.
        if (ex != null) {
            this.future.v(ex);
            return;
        }
        // An exception from x is caught and passed to v, like a non-null ex, so it never escapes
        // onCompleted.
        try {
            this.future.x(this.buffer);
        }
        catch (Exception e) {
            this.future.v(e);
        }
    }
}
