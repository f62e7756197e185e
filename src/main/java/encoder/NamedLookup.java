package encoder;

/**
 * Resolves a value of type B from a string id.
 */
public interface NamedLookup<B> {
    B lookup(String id);
}
