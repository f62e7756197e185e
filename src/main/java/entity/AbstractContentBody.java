/*
 * Holds one required content type and derives the MIME type, charset name and media-type pieces
 * from it, leaving the body bytes to subclasses.
 */
package entity;

import org.apache.http.util.Args;

import org.apache.http.entity.ContentType;

import java.nio.charset.Charset;

public abstract class AbstractContentBody implements ContentBody {

    private final ContentType contentType;

    public AbstractContentBody(ContentType contentType) {
        // Rejects null up front, so every getter below can read contentType without a null check.
        Args.notNull(contentType, "Content type");
        this.contentType = contentType;
    }

    public final String getMimeType() {
        return contentType.getMimeType();
    }

    public final String getCharsetName() {
        Charset charset = contentType.getCharset();
        // A content type without a charset yields null here rather than a default name.
        return charset != null ? charset.name() : null;
    }

    public final ContentType getContentType() {
        return contentType;
    }

    public final String getMediaType() {
        String mimeType = getMimeType();
        // Splits at the first slash: "image/jpeg" gives "image" here and "jpeg" from getSubType,
        // while "text" with no slash gives "text" here and null there.
        int slash = mimeType.indexOf('/');
        return slash < 0 ? mimeType : mimeType.substring(0, slash);
    }

    public final String getSubType() {
        String mimeType = getMimeType();
        int slash = mimeType.indexOf('/');
        return slash < 0 ? null : mimeType.substring(slash + 1);
    }

    public final String getCharset() {
        return getCharsetName();
    }
}
