package app.ion;

public final class IonFutureCallback {

    public final void onResult(com.koushikdutta.ion.c_2 result) {
        IonFileTransfer.storeContentLength(null, result);
    }
}
