/*
 * Holds the last delivered cursor and is in charge of closing it. deliverResult swaps in a new
 * cursor and closes the old one, onCanceled closes results that will not be used, and onReset
 * closes the held cursor. The ForceLoadContentObserver on each cursor reports content changes,
 * which force a load while the loader is started and are kept for later while it is stopped.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader of one cursor that reloads when the data behind the cursor's Uri changes, as
 * CursorLoader does for a ContentProvider. Subclasses query in loadInBackground and register the
 * cursor with registerContentObserver.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Object> {
    /**
     * One observer is shared by every cursor this loader registers.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public AbstractCursorLoader(Context context) {
        super(context);
    }

    /** Reloads when a change to uri is notified. */
    protected final void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Object data) {
        Cursor result = (Cursor) data;
        if (isReset()) {
            if (result != null) {
                result.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = result;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after delivery, so the receiver has already switched. A
        // result that is the held cursor itself stays open.
        if (old != null && old != result && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when a change came in while stopped, or when no cursor is cached yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        if (data != null && data != cursor && !((Cursor) data).isClosed()) {
            ((Cursor) data).close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
