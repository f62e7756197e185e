/*
 * Writes an entity's body to a SessionOutputBuffer, with framing chosen by the
 * ContentLengthStrategy from the message headers: chunked coding, raw bytes until close, or a
 * stream limited to a fixed length. writeEntity wraps the buffer, lets the entity write into the
 * wrapper, then closes the wrapper.
 */
package app.http.entity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.io.ChunkedOutputStream;
import org.apache.http.impl.io.ContentLengthOutputStream;
import org.apache.http.impl.io.IdentityOutputStream;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.util.Args;

import java.io.IOException;
import java.io.OutputStream;

@Deprecated
public final class EntitySerializer {

    private final ContentLengthStrategy lengthStrategy;

    public EntitySerializer(ContentLengthStrategy lengthStrategy) {
        this.lengthStrategy = lengthStrategy;
    }

    public final void writeEntity(
            final SessionOutputBuffer outbuffer, final HttpMessage message, final HttpEntity entity)
            throws HttpException,
            IOException {

        Args.notNull(outbuffer, "Session output buffer");
        // The message is not checked here; it goes straight to the strategy.
        Args.notNull(entity, "HTTP entity");

        long len = this.lengthStrategy.determineLength(message);
        final OutputStream outStream;
        // -2: chunked coding, -1: write until the stream is closed
        if (len == -2L) {
            outStream = new ChunkedOutputStream(outbuffer);
        } else if (len == -1L) {
            outStream = new IdentityOutputStream(outbuffer);
        } else {
            outStream = new ContentLengthOutputStream(outbuffer, len);
        }
        entity.writeTo(outStream);
        // Closing the wrapper ends the body's framing, such as the final empty chunk for chunked
        // coding.
        outStream.close();
    }

}
