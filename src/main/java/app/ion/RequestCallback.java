/*
 * Base for network reply handlers. logStatus logs an integer, which is either a percent or a byte
 * count.
 */
package app.ion;

import android.util.Log;

abstract class RequestCallback {
    abstract void onError(Exception exception);

    abstract void onResponse(String response);

    public static void logStatus(int img_status) {
        Log.i("FileApi",""+img_status);
    }

}
