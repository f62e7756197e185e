/*
 * Builds a BasicHttpEntity for an incoming HTTP message whose body is to be read from a
 * SessionInputBuffer. The ContentLengthStrategy given at construction reads the message headers
 * and picks the framing: chunked coding, read until the stream ends, or a fixed byte count.
 * readEntity wraps the buffer in the matching input stream and copies the first Content-Type and
 * Content-Encoding headers onto the entity. The entity's content stream reads from that same
 * buffer.
 */
package app.http.entity;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.impl.io.ContentLengthInputStream;
import org.apache.http.impl.io.IdentityInputStream;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.util.Args;

@Deprecated
public final class EntityDeserializer{

    private final ContentLengthStrategy lengthStrategy;


    public EntityDeserializer(ContentLengthStrategy lengthStrategy) {
        this.lengthStrategy = lengthStrategy;
    }

    /**
     * Creates an entity for the given header message and data stream.
     */
    public final BasicHttpEntity readEntity(SessionInputBuffer c_, HttpMessage l_)
            throws HttpException {
        Args.notNull(c_, "Session input buffer");
        Args.notNull(l_, "HTTP message");

        BasicHttpEntity entity = new BasicHttpEntity();
        // The length is decided from the headers alone, before any body bytes are read.
        long len = this.lengthStrategy.determineLength(l_);
        // -2: chunked coding, -1: read until the stream ends
        if (len == -2L) {
            entity.setChunked(true);
            // Chunked bodies have no known total, so the entity reports -1.
            entity.setContentLength(-1);
            entity.setContent(new ChunkedInputStream(c_));
        } else if (len == -1L) {
            entity.setChunked(false);
            entity.setContentLength(-1);
            entity.setContent(new IdentityInputStream(c_));
        } else {
            entity.setChunked(false);
            entity.setContentLength(len);
            // The stream stops after len bytes, so for len 120 any bytes after the 120th stay in
            // the buffer.
            entity.setContent(new ContentLengthInputStream(c_, len));
        }

        // Only the first such header is copied; if none exists, the entity keeps no content type.
        Header contentTypeHeader = l_.getFirstHeader("Content-Type");
        if (contentTypeHeader != null) {
            entity.setContentType(contentTypeHeader);
        }
        Header contentEncodingHeader = l_.getFirstHeader("Content-Encoding");
        if (contentEncodingHeader != null) {
            entity.setContentEncoding(contentEncodingHeader);
        }
        return entity;
    }

}
