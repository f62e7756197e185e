/*
 * Carries one transfer through FileApi's queues. CompressorThread may reset its headers, and
 * UploadDownloadThread picks an executor by its request type. Every field except the headers is
 * fixed at construction.
 */
package app.ion;

import app.callback.ApiCallback;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * One queued transfer: the file server's URL, the files by part name (an upload sends each; a
 * download writes the one file it names), what to do, and who hears the outcome.
 */
public final class FileRequest {
    /**
     * Null until resetHeaders runs, which CompressorThread does only for requests it compresses;
     * getHeaders returns null before that.
     */
    private Hashtable headers;
    private final String url;
    private final Map<String, File> files;
    private final RequestType requestType;
    private final ApiCallback callback;

    public FileRequest(String url, Map<String, File> files, RequestType requestType, ApiCallback callback) {
        this.url = url;
        this.files = files;
        this.requestType = requestType;
        this.callback = callback;
    }

    final void resetHeaders() {
        this.headers = new Hashtable<>();
    }

    final Hashtable getHeaders() {
        return this.headers;
    }

    final String getUrl() {
        return this.url;
    }

    final Map<String, File> getFiles() {
        return this.files;
    }

    final RequestType getRequestType() {
        return this.requestType;
    }

    final ApiCallback getCallback() {
        return this.callback;
    }

    @Override
    public String toString() {
        // Logs show only the URL and the request type, not the files or the callback.
        return this.url + "\nrequestType=" + this.requestType + "\n";
    }
}
