/*
 * Ion headers callback: when a response's headers arrive, it passes them with its target file to
 * NetworkHelper.storeContentLength.
 */
package app.ion;

import com.koushikdutta.ion.HeadersCallback;
import com.koushikdutta.ion.HeadersResponse;

import java.io.File;

public final class IonFutureCallback implements HeadersCallback {
    private final File file;

    public IonFutureCallback(File file) {
        this.file = file;
    }

    @Override
    public final void onHeaders(HeadersResponse result) {
        NetworkHelper.storeContentLength(this.file, result);
    }
}
