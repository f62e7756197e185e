package net.norsarix.body;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.SimpleFuture;

/**
 * Keeps the emitter so cancelCleanup() can close it.
 */
final class ParserFuture extends SimpleFuture<ByteBufferList> {
    final DataEmitter emitter;

    ParserFuture(DataEmitter emitter) {
        this.emitter = emitter;
    }

    // closes the emitter when the future is cancelled
    @Override
    protected final void cancelCleanup() {
        this.emitter.close();
    }
}
