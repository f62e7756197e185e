/*
 * Background loader that asks the enclosing cache's store for all subscribers, returns the cursor,
 * or null when the query throws SQLException, and registers a returned cursor with the subscriber
 * URI through registerContentObserver.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.contacts.DataHelper;

final class ContactCursorLoader extends AbstractCursorLoader {

	private final ContactPresenceCache.PresenceLoaderCallbacks owner;

	ContactCursorLoader(ContactPresenceCache.PresenceLoaderCallbacks owner2, Context appContext) {
		super(appContext);
		this.owner = owner2;
	}

	@Override
	public final Object loadInBackground() {
		Cursor cursor;

		try {

			cursor = owner.getCache().store.getAllSubscribers();
		} catch (SQLException e) {

			e.printStackTrace();
			cursor = null;
		}

		if (null != cursor) {

			// Calling getCount makes the query run here on the background thread.
			cursor.getCount();
			registerContentObserver(cursor, DataHelper.subscriberUri);
		}

		return cursor;
	}
}
