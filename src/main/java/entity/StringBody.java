/*
 * Encodes text once at construction into a fixed byte array and writes those bytes as a text/plain
 * part with no filename.
 */
package entity;

import org.apache.http.util.Args;

import org.apache.http.entity.ContentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class StringBody extends AbstractContentBody {

    private final byte[] bytes;

    @Deprecated
    public StringBody(final String text) {
        super(ContentType.create("text/plain", org.apache.http.Consts.ASCII));
        Args.notNull(text, "Text");
        // The content type was just built with ASCII, so this encodes with ASCII; the fallback
        // only covers a type without a charset. For example "abc" becomes 3 bytes.
        final Charset charset = getContentType().getCharset();
        this.bytes = text.getBytes(charset != null ? charset : org.apache.http.Consts.ASCII);
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        Args.notNull(out, "Output stream");
        // Copies in 4096-byte chunks and flushes without closing out, which stays with the caller.
        final InputStream in = new ByteArrayInputStream(this.bytes);
        byte[] tmp = new byte[4096];
        int l;
        while ((l = in.read(tmp)) != -1) {
            out.write(tmp, 0, l);
        }
        out.flush();
    }

    @Override
    public final String getTransferEncoding() {
        return "8bit";
    }

    @Override
    public final String getFilename() {
        return null;
    }

    @Override
    public final long getContentLength() {
        // This is the byte count of the encoded text, fixed at construction.
        return this.bytes.length;
    }

}
