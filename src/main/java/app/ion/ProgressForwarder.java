/*
 * Ion progress listener that passes each download progress update to NetworkHelper.reportProgress,
 * with its target file and a null second argument.
 */
package app.ion;

import com.koushikdutta.ion.ProgressCallback;

import java.io.File;

public final class ProgressForwarder implements ProgressCallback {
    private final File file;

    public ProgressForwarder(File file) {
        this.file = file;
    }

    @Override
    public final void onProgress(long downloaded, long total) {
        NetworkHelper.reportProgress(this.file, null, downloaded, total);
    }
}
