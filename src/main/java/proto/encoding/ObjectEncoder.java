package proto.encoding;

/** Encodes a value of T as an object's fields, through an ObjectEncoderContext. */
public interface ObjectEncoder<T> extends Encoder<T, ObjectEncoderContext> {
}
