/*
 * Returns a future for the raw body. It installs a collector as the data callback and a
 * CompletionCallback as the end callback. The future resolves with every collected byte, or with
 * the stream's error, and cancelling it closes the emitter. reset has nothing to clear because
 * each parse allocates its own buffer.
 */
package net.norsarix.body;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;

public final class ByteBufferParser implements BodyParser<ByteBufferList> {

    @Override
    public final Future<ByteBufferList> parse(DataEmitter emitter) {
        final ByteBufferList ret = new ByteBufferList();
        final SimpleFuture<ByteBufferList> future = new ParserFuture(emitter);
        emitter.setDataCallback(new ByteBufferCollector(ret));
        emitter.setEndCallback(new CompletionCallback(future, ret));
        return future;
    }

    @Override
    public final void reset() {}

    @Override
    public final Class getType() {
        return ByteBufferList.class;
    }

}
