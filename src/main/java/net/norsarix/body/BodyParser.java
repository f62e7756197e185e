/*
 * Contract for turning an emitter's data stream into a future value of type T.
 */
package net.norsarix.body;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;

public interface BodyParser<T> {
    Future<T> parse(DataEmitter emitter);
    void reset();
    Class getType();
}
