/*
 * Gathers the body as ByteBufferParser does, then chains a CharsetTransformer through
 * TransformAdapter. The returned future therefore yields the body decoded as text, and the
 * intermediate buffer is recycled after decoding.
 */
package net.norsarix.body;

import adapter.TransformAdapter;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;

public final class StringParser implements BodyParser<String> {

    @Override
    public final Future<String> parse(final DataEmitter emitter) {
        // The charset is read once, before any data arrives, and may be null.
        final String charset = emitter.charset();
        final ByteBufferList ret = new ByteBufferList();
        SimpleFuture future = new ParserFuture(emitter);
        emitter.setDataCallback(new ByteBufferCollector(ret));
        emitter.setEndCallback(new CompletionCallback(future, ret));
        CharsetTransformer transformer = new CharsetTransformer(this, charset);
        return future.then(new TransformAdapter(transformer));
    }

    @Override
    public final void reset() {}

    @Override
    public final Class getType() {
        return String.class;
    }
}
