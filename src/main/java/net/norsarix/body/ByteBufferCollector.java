/*
 * Moves each incoming chunk into one shared ByteBufferList, so the whole body has been gathered by
 * the time the end callback runs.
 */
package net.norsarix.body;

import com.koushikdutta.async.callback.DataCallback;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

final class ByteBufferCollector implements DataCallback {
    final ByteBufferList buffer;

    ByteBufferCollector (ByteBufferList buffer) {
        this.buffer = buffer;
    }

    @Override
    public final void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        bb.get(this.buffer);
    }

}
