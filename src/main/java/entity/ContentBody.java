package entity;

import java.io.IOException;
import java.io.OutputStream;

/** The tree's multipart bodies, as httpmime's MultipartEntity takes them. */
public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {

    void writeTo(OutputStream out) throws IOException;

    /**
     * Length in bytes of what writeTo produces.
     */
    long getContentLength();

    String getTransferEncoding();

    String getFilename();

}
