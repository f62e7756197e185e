package encoder;

import java.io.File;

/**
 *
 * interface for appending a file to a builder.
 */
public interface FileAppender<M extends FileAppender> {
    /**
     * Returns the raw FileAppender type rather than M, so chained calls lose the concrete builder
     * type.
     */
    FileAppender addFile(File file, String partName, String contentType);
}
