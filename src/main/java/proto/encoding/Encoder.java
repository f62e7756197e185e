/*
 * One method writes a value into a context and may throw IOException.
 */
package proto.encoding;

import java.io.IOException;

/** Encodes a value of TValue into a TContext. */
public interface Encoder<TValue, TContext> {
    void encode(TValue value, TContext context) throws IOException;
}
