/*
 * Background cursor loader for SubscribedContactsPickerActivity's subscriber list. On each load it
 * reads the picker's DataHelper, excluded or member numbers, search text and group-members flag,
 * and picks one of five DataHelper queries. The cursor it returns is watched on
 * DataHelper.subscriberUri, so a change there loads the list again.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.database.Cursor;

import app.contacts.DataHelper;
import app.media.AbstractCursorLoader;

/**
 * The picker's subscribers: with showonlygroupmembers just the given numbers; otherwise all but
 * the given ones, narrowed by the search text. It reloads when the subscribers change.
 */
final class SubscribedContactsLoader extends AbstractCursorLoader {
    private final SubscribedContactsPickerActivity picker;

    SubscribedContactsLoader(Context context, SubscribedContactsPickerActivity picker) {
        super(context);
        this.picker = picker;
    }

    @Override
    public Object loadInBackground() {
        // The picker's fields are read afresh on each load, so a reload after the search text
        // changes uses the new text.
        DataHelper store = picker.contactHelper;
        String[] existing = picker.existingNumbers;
        String query = picker.searchQuery;
        Cursor cursor;
        // In group-member mode the search text is ignored, and the given numbers are the ones
        // shown rather than the ones left out.
        if (picker.showOnlyGroupMembers) {
            cursor = store.getMergedSubscribers(existing);
        } else if (query == null || query.isEmpty()) {
            // A null or empty query with no numbers to leave out shows every subscriber; with
            // numbers, all but those.
            cursor = existing == null ? store.getAllSubscribers() : store.getSubscribersExcluding(existing);
        } else {
            cursor = existing == null ? store.searchSubscribers(query) : store.searchSubscribersExcluding(query, existing);
        }
        // Only a real cursor is watched; a null result is returned unwatched.
        if (cursor != null) {
            registerContentObserver(cursor, DataHelper.subscriberUri);
        }
        return cursor;
    }
}
