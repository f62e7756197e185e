/*
 * Feeds MissedCallLogFragment. Each load queries DataHelper with a row limit taken from the
 * fragment's page counter, stores the cursor and its count in the fragment, and registers the
 * cursor for change notices so that changes to the log start a reload.
 */
package app.calllog;

import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import app.contacts.DataHelper;
import app.media.AbstractCursorLoader;

/**
 * Runs the query off the main thread and writes the cursor and its count straight into the
 * fragment's fields.
 */
final class MissedCallLogLoader extends AbstractCursorLoader
{
    /**
     * Its fields are written here on the loader's thread and read by the fragment on the main
     * thread once the result is delivered.
     */
    final MissedCallLogFragment fragment;

    @Override
    public final Object loadInBackground()
    {
        try
        {
            // Each loaded page adds 50 rows to the query limit.
            fragment.cursor = DataHelper.getInstance(getContext()).getMissedCallLogs(50 * fragment.loaderPage);
        }
        catch(SQLException e)
        {
            // On a query error the cursor from the previous load stays in the field and is
            // returned again.
            e.printStackTrace();
        }
        if(fragment.cursor != null)
        {
            // Written before the cursor is returned, so onLoadFinished sees the count that belongs
            // to this cursor.
            fragment.itemCount = fragment.cursor.getCount();
            // Ties this cursor to DataHelper.callLogUri so that changes to the log are observed.
            registerContentObserver(fragment.cursor, DataHelper.callLogUri);
        }
        // After a failed query this is the same cursor object as before.
        // AbstractCursorLoader.deliverResult keeps it open because it matches the cursor it
        // already holds.
        return fragment.cursor;
    }

    MissedCallLogLoader(MissedCallLogFragment fragment, FragmentActivity activity)
    {
        super(activity);
        this.fragment = fragment;
    }
}
