package net.norsarix.body;

import callback.DataHandler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

/**
 * Its buffer is the one later handed to CompletionCallback. Every chunk goes into that single
 * list.
 */
final class ByteBufferCollector implements DataHandler {
    final ByteBufferList buffer;

    ByteBufferCollector (ByteBufferList buffer) {
        this.buffer = buffer;
    }

    @Override
    public final void onData(DataEmitter emitter, ByteBufferList bb) {
        bb.d(this.buffer);
    }

}
