package entity;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {

    void writeTo(OutputStream out) throws IOException;

    /**
     * Length in bytes of what writeTo produces.
     */
    long getContentLength();

    String getTransferEncoding();

    String getFilename();

}
