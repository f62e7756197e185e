package encoder;

import future.ResultFuture;

/**
 * Each getter returns a future, so results can arrive after the call returns.
 */
public interface ValueSourceProvider {
    ResultFuture<String> getStrings();
    ResultFuture<byte[]> getBytes();
}
