package app.http.entity;

import androidx.savedstate.f_2;

import com.elvalio.http.HttpEntity;
import com.elvalio.http.ProtocolException;
import com.elvalio.http.entity.ContentLengthStrategy;

import outgoinglength.OutgoingLengthStrategy;

import java.io.IOException;
import java.io.OutputStream;

import httpstreams.ChunkedOutputStream;
import httpstreams.ContentLengthOutputStream;
import httpstreams.IdentityOutputStream;

import sessionbuffers.SessionOutputBuffer;

import httpmessages.BaseHttpMessage;

@Deprecated
public final class EntitySerializer {

    private final ContentLengthStrategy lengthStrategy;

    public EntitySerializer(OutgoingLengthStrategy lengthStrategy) {
        this.lengthStrategy = lengthStrategy;
    }

    /**
     * Writes the entity body to the session buffer, framed as the message's headers require.
     */
    public final void writeEntity(
            final SessionOutputBuffer outbuffer, final BaseHttpMessage message, final HttpEntity entity)
            throws ProtocolException,
            IOException {

        f_2.i("Session output buffer", outbuffer);
        f_2.i("HTTP entity", entity);

        // The length comes from the message, not from the entity. Any value other than -2 or -1 is
        // the exact byte count that the wrapper is built with.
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
        // Closing the wrapper lets it finish the framing it owes, such as the last chunk in
        // chunked coding. Only the wrapper is closed here; outbuffer itself is not.
        outStream.close();
    }

}
