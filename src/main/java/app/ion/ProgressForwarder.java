package app.ion;

import app.ion.ProgressCallback;

public final class ProgressForwarder implements ProgressCallback {

    @Override
    public final void onProgress(long downloaded, long total) {
        IonFileTransfer.reportProgress(null, null, downloaded, total);
    }
}
