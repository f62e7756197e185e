package entity;

import androidx.savedstate.f_2;

import com.elvalio.http.entity.ContentType;

import java.nio.charset.Charset;

public abstract class AbstractContentBody implements ContentBody {

    private final ContentType contentType;

    public AbstractContentBody(ContentType contentType) {
        f_2.i("Content type", contentType);
        this.contentType = contentType;
    }

    public final String getMimeType() {
        return contentType.getMimeType();
    }

    public final String getCharsetName() {
        Charset charset = contentType.getCharset();
        // This is null when the content type carries no charset. Callers must handle a null name.
        return charset != null ? charset.name() : null;
    }

    public final ContentType getContentType() {
        return contentType;
    }

}
