package encoder;

/**
 * Starts a request of type B for a URI.
 */
public interface NamedLookup<B> {
    B load(String uri);
}
