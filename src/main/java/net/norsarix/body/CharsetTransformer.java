package net.norsarix.body;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.t;

import java.nio.charset.Charset;

public final class CharsetTransformer implements t {
    public final StringParser parser;
    public final String charsetName;

    // reads the collected bytes as a string in the given charset and recycles the buffer
    @Override
    public final Object a(Object buffer) {
        String charsetName = this.charsetName;
        ByteBufferList bufferList = (ByteBufferList) buffer;
        // A null charsetName passes null to n without calling Charset.forName. An unknown name
        // makes Charset.forName throw.
        String stringData = bufferList.n(charsetName != null ? Charset.forName(charsetName) : null);
        bufferList.q();
        return stringData;
    }

    /**
     * charsetName may be null.
     */
    public CharsetTransformer(StringParser parser, String charsetName) {
        this.parser = parser;
        this.charsetName = charsetName;
    }
}
