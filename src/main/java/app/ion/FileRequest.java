package app.ion;

import java.util.Hashtable;

final class FileRequest {
    private Hashtable headers;

    final void resetHeaders() {
        this.headers = new Hashtable<>();
        // always throws; the caller catches and logs it
        throw new NullPointerException();
    }

    final Hashtable getHeaders() {
        return this.headers;
    }

    @Override
    public String toString() {
        return null + "\nrequestType=" + null + "\n";
    }
}
