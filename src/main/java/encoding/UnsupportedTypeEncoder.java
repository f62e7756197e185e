package encoding;

import com.google.firebase.encoders.EncodingException;

import proto.encoding.ObjectEncoder;
import proto.encoding.ObjectEncoderContext;

/**
 * Encoder to communicate that Encoding is not possible on some datatype.
 */
public final class UnsupportedTypeEncoder implements ObjectEncoder {

    @Override
    public final void encode(Object value, Object context) {

        // The cast runs first, so a context of any other type fails with ClassCastException before
        // the EncodingException is raised.
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;
        // Every call throws, and the message names the value's runtime class. A null value fails
        // on getClass() instead.
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
