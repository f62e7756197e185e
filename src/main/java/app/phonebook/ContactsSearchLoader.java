/*
 * ContactsFragment's loader 1. Each load queries all subscribers and ties the cursor to
 * DataHelper.subscriberUri, so changes to subscribers reload it.
 */
package app.phonebook;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import app.contacts.DataHelper;
import app.media.AbstractCursorLoader;

/**
 * The contact list's loader 1: the subscribers among the contacts, with their presence, reloaded
 * when they change.
 */
final class ContactsSearchLoader extends AbstractCursorLoader {

    ContactsSearchLoader(ContactsFragment fragment, FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Object loadInBackground() {
        Cursor cursor = DataHelper.getInstance(getContext()).getAllSubscribers();
        // A null cursor is returned without an observer, and the next onStartLoading then queries
        // again.
        if (cursor != null) {
            registerContentObserver(cursor, DataHelper.subscriberUri);
        }
        return cursor;
    }
}
