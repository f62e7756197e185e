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

    public FileApi() {
    }

    public static void configure(ApiConfig apiConfig) {
        FileApi.userName = apiConfig.getUserName();
        debugLogging = apiConfig.isVerbose();
        IonFileTransfer.getInstance().setDebug(apiConfig.isSecure());
        compressorThread.setConfig(apiConfig.getFileConfig());
        uploadThread.setConfig(apiConfig.getFileConfig());
    }

    public static void init(Context context) {
        if (!initialized) {
            synchronized (FileApi.class) {
                if (!initialized) {
                    initialized = true;
                    IonFileTransfer.setContext(context);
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

    public static void shutdown() {
        if (initialized) {
            synchronized (FileApi.class) {
                if (initialized) {
                    IonFileTransfer.clearContext();
                    compressorThread.stopThread();
                    uploadThread.stopThread();
                }
            }
        }
    }
}
