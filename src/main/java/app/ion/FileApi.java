/*
 * Runs a two-stage file transfer pipeline. init builds a compression queue and an upload queue of
 * 1000 requests each and starts two threads. CompressorThread moves requests from the first queue
 * to the second, and UploadDownloadThread hands them to upload or download executors. enqueue
 * feeds the first queue and configure passes settings to both threads. shutdown stops the threads
 * and clears the flag, so a later init builds fresh queues and threads.
 */
package app.ion;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;

public final class FileApi {
    private static CompressorThread compressorThread = null;
    private static volatile ArrayBlockingQueue<FileRequest> compressionQueue = null;
    public static boolean debugLogging = true;
    private static boolean initialized = false;
    private static UploadDownloadThread uploadThread = null;
    private static volatile ArrayBlockingQueue<FileRequest> uploadQueue = null;
    protected static String userName;
    protected static String password;

    public FileApi() {
    }

    /**
     * Must run after init; before it the thread fields are null and this throws.
     */
    public static void configure(ApiConfig apiConfig) {
        FileApi.userName = apiConfig.getUserName();
        FileApi.password = apiConfig.getPassword();
        debugLogging = apiConfig.isVerbose();
        NetworkHelper.getInstance().setDebug(apiConfig.isSecure());
        compressorThread.setConfig(apiConfig.getFileConfig());
        uploadThread.setConfig(apiConfig.getFileConfig());
    }

    public static void init(Context context) {
        if (!initialized) {
            synchronized (FileApi.class) {
                if (!initialized) {
                    initialized = true;
                    NetworkHelper.setContext(context);
                    compressionQueue = new ArrayBlockingQueue<>(1000);
                    uploadQueue = new ArrayBlockingQueue<>(1000);
                    compressorThread = new CompressorThread(context, compressionQueue, uploadQueue);
                    compressorThread.start();
                    uploadThread = new UploadDownloadThread(uploadQueue);
                    uploadThread.start();
                }
            }
        }
    }

    /** Queues a transfer: compression (when configured), then the upload or download. */
    public static void enqueue(FileRequest request) {
        // Before init the queue is null and this throws. On a full queue the request is dropped,
        // because offer does not wait.
        compressionQueue.offer(request);
    }

    public static void shutdown() {
        if (initialized) {
            synchronized (FileApi.class) {
                if (initialized) {
                    NetworkHelper.clearContext();
                    compressorThread.stopThread();
                    uploadThread.stopThread();
                    initialized = false;
                }
            }
        }
    }
}
