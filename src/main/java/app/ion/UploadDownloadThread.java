/*
 * Second stage of FileApi's pipeline: it takes requests from the upload queue and hands uploads to
 * one single-thread executor and downloads to another. Uploads therefore run one at a time in
 * queue order, and so do downloads, but an upload and a download can run at the same time.
 * Requests of any other type are taken and dropped. stopThread ends the loop and shuts down both
 * executors.
 */
package app.ion;

import android.util.Log;

import com.elvalio.api.fileApi.types.RequestType;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UploadDownloadThread extends Thread {
    private FileCompressionConfig config;
    private ExecutorService downloadExecutor;
    private boolean running;
    private ArrayBlockingQueue<FileRequest> requestQueue;
    private String tag = "CompressorThread";
    private ExecutorService uploadExecutor;

    UploadDownloadThread(ArrayBlockingQueue<FileRequest> queue) {
        this.requestQueue = queue;
        this.downloadExecutor = Executors.newSingleThreadExecutor();
        this.uploadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Exceptions are printed and not reported to the request's callback.
     */
    public static void processUpload(UploadDownloadThread thread, FileRequest request) {
        try {
            if (FileApi.debugLogging) {
                Log.i("FileApi", "UploadDownloadThread: makeUploadRequest() requestParam: \n" + request);
            }
            NetworkHelper.uploadFile(request, true, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setConfig(FileCompressionConfig config) {
        this.config = config;
    }

    void stopThread() {
        this.running = false;
        // shutdown lets tasks already queued finish. A request taken after it makes execute throw,
        // which the loop catches and logs.
        this.uploadExecutor.shutdown();
        this.downloadExecutor.shutdown();
    }

    @Override
    public void run() {
        this.running = true;
        // The flag is checked only after take returns, so a thread waiting on an empty queue keeps
        // waiting for one more request.
        while (this.running) {
            try {
                FileRequest request = this.requestQueue.take();
                if (request != null) {
                    if (FileApi.debugLogging) {
                        Log.i("FileApi", "UploadDownloadThread: going to process upload/download " + request.getRequestType());
                    }
                    if (request.getRequestType() == RequestType.UPLOAD) {
                        if (FileApi.debugLogging) {
                            Log.i("FileApi", "UploadDownloadThread: makeSynchronizedRequest() UPLOAD");
                        }
                        this.uploadExecutor.execute(() -> processUpload(this, request));
                    } else if (request.getRequestType() == RequestType.DOWNLOAD) {
                        if (FileApi.debugLogging) {
                            Log.i("FileApi", "UploadDownloadThread: makeSynchronizedRequest() DOWNLOAD");
                        }
                        this.downloadExecutor.execute(new DownloadRequestTask(this, request));
                    }
                }
            } catch (Exception e) {
                Log.i(this.tag, "Error : ", e);
            }
        }
    }
}
