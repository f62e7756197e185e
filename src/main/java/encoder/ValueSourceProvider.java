/*
 * Exposes the response as futures resolving to a string or a byte array.
 */
package encoder;

import com.koushikdutta.ion.future.ResponseFuture;

public interface ValueSourceProvider {
    ResponseFuture<String> asString();
    ResponseFuture<byte[]> asByteArray();
}
