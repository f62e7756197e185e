/*
 * Decodes the bytes collected by a parser into a String. When no charset name was given, null is
 * passed to readString. An unknown name makes Charset.forName throw instead.
 */
package net.norsarix.body;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.ThenCallback;

import java.nio.charset.Charset;

public final class CharsetTransformer implements ThenCallback {
    public final StringParser parser;
    public final String charsetName;

    // reads the collected bytes as a string in the given charset and recycles the buffer
    @Override
    public final Object then(Object buffer) {
        String charsetName = this.charsetName;
        ByteBufferList bufferList = (ByteBufferList) buffer;
        String stringData = bufferList.readString(charsetName != null ? Charset.forName(charsetName) : null);
        // The buffer is recycled right after decoding, so the list must not be read again
        // afterwards.
        bufferList.recycle();
        return stringData;
    }

    public CharsetTransformer(StringParser parser, String charsetName) {
        this.parser = parser;
        this.charsetName = charsetName;
    }
}
