/*
 * Fixes the builder's type arguments and adds string and byte-array results.
 */
package encoder;

public interface FullEncoderBuilder
        extends EncoderBuilder<Object, FullEncoderBuilder, FileAppender, PropertyAdder>, ValueSourceProvider {
}
