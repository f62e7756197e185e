/*
 * Adapts a plain value conversion to ion's future-returning form. then runs the conversion at once
 * and wraps its value in an already completed SimpleFuture.
 */
package adapter;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.future.ThenCallback;
import com.koushikdutta.async.future.ThenFutureCallback;

/** Turns a conversion of a future's value into the next future, already complete with it. */
public final class TransformAdapter<R, T> implements ThenFutureCallback<R, T> {
    private final ThenCallback<R, T> conversion;

    public TransformAdapter(ThenCallback<R, T> conversion) {
        this.conversion = conversion;
    }

    @Override
    public Future<R> then(T from) throws Exception {
        // An exception from the conversion leaves then directly. It does not fail the returned
        // future.
        return new SimpleFuture<>(conversion.then(from));
    }
}
