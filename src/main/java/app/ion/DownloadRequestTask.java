/*
 * Runs on UploadDownloadThread's single-thread download executor. It logs the request and has
 * NetworkHelper download it, printing any exception without telling the request's callback.
 */
package app.ion;

import android.util.Log;

public final class DownloadRequestTask implements Runnable {
    public final UploadDownloadThread thread;

    public final FileRequest request;

    public DownloadRequestTask(UploadDownloadThread uploadDownloadThread, FileRequest fileRequest) {
        this.thread = uploadDownloadThread;
        this.request = fileRequest;
    }

    @Override
    public final void run() {
        if (FileApi.debugLogging) {
            Log.i("FileApi", "UploadDownloadThread: makeDownloadRequest() requestParam: \n" + this.request);
        }
        try {
            NetworkHelper.downloadFile(this.request, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
