package encoder;

/**
 *
 * interface for adding properties to a builder.
 */
public interface PropertyAdder<U extends PropertyAdder> {
    /**
     * Returns U so that calls can chain on the concrete builder type.
     */
    U setBodyParameter(String name, String value);
}
