/*
 * Receives the fields of one object being encoded. Every add returns a context so calls can be
 * chained, and the name-keyed overloads are deprecated in favor of the FieldDescriptor ones.
 */
package proto.encoding;

import java.io.IOException;

/** Writer context for an ongoing object encoding. */
public interface ObjectEncoderContext {

  /**
   * Unlike the other overloads, this one takes the value before the name.
   */
  @Deprecated
  ObjectEncoderContext add(int value, String name) throws IOException;

  /** Add long field to the object. */
  @Deprecated
  ObjectEncoderContext add(String name, long value) throws IOException;

  /** Add long field to the object. */
  ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException;

  /** Add boolean field to the object. */
  @Deprecated
  ObjectEncoderContext add(String name, boolean value) throws IOException;

  /** Add nested field to the object. */
  @Deprecated
  ObjectEncoderContext add(String name, Object value) throws IOException;

  /** Add nested field to the object. */
  ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;
}
