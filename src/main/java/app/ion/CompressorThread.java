/*
 * Takes file requests off the compression queue one at a time and passes them on to the upload
 * queue. With no config, or with compression off, a request goes through untouched. With
 * compression on, the temporary directory must be set; the request's headers are then reset before
 * it is forwarded.
 */
package app.ion;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

final class CompressorThread extends Thread {
    private FileCompressionConfig config;
    private ArrayBlockingQueue<FileRequest> inputQueue;
    private ArrayBlockingQueue<FileRequest> outputQueue;
    private boolean running;
    private String tag = "CompressorThread";

    CompressorThread(Context context, ArrayBlockingQueue<FileRequest> queue, ArrayBlockingQueue<FileRequest> queue2) {
        this.inputQueue = queue;
        this.outputQueue = queue2;
    }

    private void compressRequest(FileRequest request) {
        try {
            if (this.config == null || !this.config.isCompress()) {
                if (FileApi.debugLogging) {
                    Log.i("FileApi", "CompressorThread: compression is not supported adding to request queue");
                }
                // offer returns false on a full queue, which FileApi builds with 1000 slots, and
                // the request is then lost without notice.
                this.outputQueue.offer(request);
                return;
            }
            if (this.config.getTemporaryDir() == null) {
                // The throw is caught below, so a request without a temporary directory is dropped
                // instead of forwarded.
                throw new Exception("Temporary File Directory Not Set in FileCompressionConfig");
            }

            request.resetHeaders();
            this.outputQueue.offer(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setConfig(FileCompressionConfig fileCompressionConfig) {
        this.config = fileCompressionConfig;
    }

    void stopThread() {
        this.running = false;
    }

    @Override
    public void run() {
        this.running = true;
        // A stop is noticed only after take returns, so a thread waiting on an empty queue keeps
        // waiting until one more request arrives.
        while (this.running) {
            try {
                FileRequest request = (FileRequest) this.inputQueue.take();
                if (request != null) {
                    if (FileApi.debugLogging) {
                        Log.i("FileApi", "CompressorThread: Going to compress");
                    }
                    compressRequest(request);
                }
            } catch (Exception e) {
                Log.i(this.tag, "Error : ", e);
            }
        }
    }
}
