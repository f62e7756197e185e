/*
 * Streams a file's bytes as a multipart body part, with a part filename that defaults to the
 * file's own name and a length read from the file each time it is asked for.
 */
package entity;

import org.apache.http.util.Args;

import org.apache.http.entity.ContentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileBody extends AbstractContentBody {

    private final File file;
    private final String fileName;

    public FileBody(final File file, final ContentType contentType, final String filename) {
        super(contentType);
        this.file = file;
        // A null filename falls back to the file's name, so /tmp/a.jpg gives a.jpg.
        this.fileName = filename != null ? filename : file.getName();
    }

    @Deprecated
    public FileBody(final File file, final int foo) {
        // Forces the image/jpeg type and the file's own name.
        this(file, ContentType.create("image/jpeg"), null);
    }

    public FileBody(final File file) {
        this(file, ContentType.DEFAULT_BINARY, file.getName());
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        Args.notNull(out, "Output stream");
        // A fresh stream per call lets writeTo run more than once; the finally block closes it
        // even when a write fails, while out is only flushed and stays open for the caller.
        final InputStream in = new FileInputStream(this.file);
        try {
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public final String getTransferEncoding() {
        return "binary";
    }

    @Override
    public final String getFilename() {
        return fileName;
    }

    @Override
    public final long getContentLength() {
        // Read from the file on each call, so a file changed after construction reports its
        // current size.
        return this.file.length();
    }

}
