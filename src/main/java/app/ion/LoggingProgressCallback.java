/*
 * Ion progress listener that logs transfer progress through RequestCallback.logStatus.
 */
package app.ion;

import android.util.Log;

import com.koushikdutta.ion.ProgressCallback;

public final class LoggingProgressCallback implements ProgressCallback {
    @Override
    public final void onProgress(long uploaded, long total) {
        int progress;
        try {
            // With a total of -1 no percent is computed, and the raw byte count is logged instead.
            if (total == -1) {
                progress = 0;
                RequestCallback.logStatus((int) uploaded);
            } else {
                // The product is formed in long before dividing: 512 of 2048 gives 51200 / 2048 =
                // 25. A total of 0 throws, which is caught and logged below.
                progress = (int) ((uploaded * 100) / total);
                RequestCallback.logStatus(progress);
            }
            if (FileApi.debugLogging) {
                Log.d("IonRequest", "Total: " + total + " Uploaded: " + uploaded + " Progress: " + progress);
            }
        } catch (Exception e) {
            Log.e("IonRequest", "Exception", e);
        }
    }
}
